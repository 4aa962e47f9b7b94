/*
 * Fetches a voice file into the VOICE cache, then plays it with a new MediaPlayer stored in
 * mediaPlayer. Callbacks set _playingMessageId when playback starts and reset it and _playProgress
 * on completion or error.
 */
package com.example.ppim.ui.viewmodel

import android.media.MediaPlayer
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.util.FileCacheManager
import com.example.ppim.util.L

/** Downloads the voice file into the cache and starts playback once it is prepared. */
internal suspend fun ChatViewModel.downloadAndPlayVoice(storageKey: String, remoteUrl: String, messageId: String) {
    val cacheFile = FileCacheManager.downloadAndCache(
        storageKey, remoteUrl, FileCacheManager.Category.VOICE
    )
    // A null file means the download failed: the user sees an error toast and no player is
    // created.
    if (cacheFile == null) {
        L.e("CHAT_VM: Voice download failed for $storageKey")
        PPToastManager.showError("语音加载失败，请检查网络")
        return
    }
    mediaPlayer = MediaPlayer().apply {
        try {
            setDataSource(cacheFile.absolutePath)
            prepareAsync()
            setOnPreparedListener {
                start()
                _playingMessageId.value = messageId
                trackPlayProgress()
            }
            setOnCompletionListener {
                _playingMessageId.value = null
                _playProgress.value = 0f
            }
            setOnErrorListener { _, _, _ ->
                L.e("CHAT_VM: MediaPlayer error for $messageId")
                _playingMessageId.value = null
                _playProgress.value = 0f
                // Returning true marks the error as handled, so the completion listener is not
                // also invoked.
                true
            }
        } catch (e: Exception) {
            L.e("CHAT_VM: Play voice failed", e)
        }
    }
}
