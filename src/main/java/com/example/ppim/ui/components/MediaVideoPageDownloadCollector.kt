/*
 * Turns each download state from the file cache manager into Compose state for the video page: a
 * progress fraction, the finished file's URI, or a failure flag. The collector only writes these
 * states, and the video page reads them.
 */
package com.example.ppim.ui.components

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.example.ppim.util.FileCacheManager

/** LaunchedEffect 内下载状态收集逻辑 */
private class MediaVideoPageDownloadCollector(
    private val downloadProgress: MutableFloatState,
    private val localVideoUri: MutableState<Uri?>,
    private val downloadFailed: MutableState<Boolean>
) {
    operator fun invoke(state: FileCacheManager.DownloadState) {
        when (state) {
            is FileCacheManager.DownloadState.Downloading ->
                downloadProgress.floatValue = state.progress
            is FileCacheManager.DownloadState.Done -> {
                // Progress is forced to full because the last Downloading value may still be below
                // 1.
                downloadProgress.floatValue = 1f
                // Exposes the downloaded file as a file URI so the player can open it.
                localVideoUri.value = Uri.fromFile(state.file)
            }
            is FileCacheManager.DownloadState.Failed ->
                downloadFailed.value = true
        }
    }
}
