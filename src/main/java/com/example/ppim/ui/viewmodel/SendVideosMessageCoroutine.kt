/*
 * Sends one video message built from several local files, in two phases. First a pending message
 * is inserted with local preview paths, so the chat can show it at once. Then each video's cover
 * image and the video itself are uploaded in turn. If uploading produces at least one item and no
 * error, the pending entry is dispatched with the remote ids and urls; otherwise it is marked
 * failed. The local video files are deleted when the insert fails, when the message is marked
 * failed, and after dispatch.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.VideoMetadata
import com.example.ppim.util.VideoThumbnailExtractor
import java.io.File

internal class SendVideosMessageCoroutine(
    private val videoFiles: List<File>,
    private val text: String?,
    private val viewModel: ChatViewModel,
    private val owner: AccountEpochSnapshot,
    private val convId: Int,
    private val convType: Int,
    private val reply: MessageEntity?,
    private val onSuccess: () -> Unit
) {
    suspend operator fun invoke() {
        // Metadata is extracted for every file before the insert. A null result means there is no
        // cover or duration, and that file is skipped during upload.
        val videoMetas = videoFiles.map { file ->
            file to VideoThumbnailExtractor.extract(viewModel.appContext, file)
        }
        val initialItems = videoMetas.map { (file, meta) ->
            buildMap<String, Any?> {
                put("type", "video")
                put("size", file.length())
                put("mime", "video/mp4")
                put("name", file.name)
                // The preview points at the extracted cover image when there is one, otherwise at
                // the video file itself.
                put("local_path", meta?.coverFile?.absolutePath ?: file.absolutePath)
            }
        }
        val pendingMeta = buildMap<String, Any?> {
            put("items", initialItems)
            text?.trim()?.takeIf { it.isNotBlank() }?.let { put("caption", it) }
        }
        val pendingVideo = viewModel.chatRepository.insertPendingMediaMessage(
            expectedOwner = owner,
            convId = convId,
            convType = convType,
            msgType = 1,
            content = pendingMeta,
            replyToMsgId = reply?.id,
            replyToContentSnapshot = reply?.let { viewModel.buildLocalQuotedSnapshot(it) }
        )

        // With no pending message there is nothing to mark failed, so only the local files are
        // removed.
        if (pendingVideo == null) {
            videoFiles.forEach { it.delete() }
            return
        }
        val clientMsgId = pendingVideo.clientMsgId
        L.d("CHAT_VM: sendVideosMessage pending inserted clientMsgId=$clientMsgId convId=$convId")
        viewModel._scrollToBottomEvent.tryEmit(Unit)
        // onSuccess runs as soon as the pending row exists and before any upload, so it fires even
        // if every upload later fails.
        onSuccess()

        val items = mutableListOf<Map<String, Any?>>()
        // Set by a failed video upload; stops the remaining uploads
        var uploadError: String? = null
        for ((videoFile, meta) in videoMetas) {
            // A skipped file adds nothing to items. If every file is skipped, items stays empty
            // and the message is marked failed.
            if (meta == null) {
                L.w("CHAT_VM: Failed to extract video metadata for ${videoFile.name}, skipping")
                continue
            }
            try {
                var thumbId = 0
                var thumbUrl: String? = null
                var thumbWidth = 0
                var thumbHeight = 0
                // A failed cover upload is ignored. thumbId stays 0, so the video item gets no
                // thumbnail keys and a width and height of 0.
                viewModel.fileRepository.uploadFile(meta.coverFile, "messages", "image/jpeg").collect { r ->
                    when (r) {
                        is Resource.Success -> { thumbId = r.data?.id ?: 0; thumbUrl = r.data?.storage_key; thumbWidth = r.data?.image_width ?: 0; thumbHeight = r.data?.image_height ?: 0 }
                        is Resource.Error -> {}
                        is Resource.Loading -> {}
                    }
                }
                // Width and height come from the uploaded cover. duration_ms is meta.duration
                // times 1000, so a duration of 12 is sent as 12000.
                viewModel.fileRepository.uploadFile(videoFile, "messages", "video/mp4").collect { r ->
                    when (r) {
                        is Resource.Success -> items += buildMap<String, Any?> { put("url", r.data?.storage_key ?: ""); put("id", r.data?.id ?: 0); put("type", "video"); put("width", thumbWidth); put("height", thumbHeight); put("duration_ms", meta.duration * 1000L); if (thumbId > 0) { put("thumbnailId", thumbId); put("thumbnailUrl", thumbUrl); put("thumbnailWidth", thumbWidth); put("thumbnailHeight", thumbHeight) } }
                        is Resource.Error -> { uploadError = r.message ?: "Upload failed" }
                        is Resource.Loading -> {}
                    }
                }
                // The loop stops after the first failed video, and the finally block still deletes
                // this video's cover.
                if (uploadError != null) break
            } finally { meta.coverFile.delete() }
        }

        // Skipped files alone do not fail the send. For example, three files with one lacking
        // metadata dispatch two items.
        if (uploadError != null || items.isEmpty()) {
            viewModel.chatRepository.markMediaMessageFailed(pendingVideo)
            videoFiles.forEach { it.delete() }
            return
        }

        val uploadedMeta = buildMap<String, Any?> {
            put("items", items)
            text?.trim()?.takeIf { it.isNotBlank() }?.let { put("caption", it) }
        }
        // Only the reply id is passed here; the quoted snapshot was stored with the pending
        // insert.
        viewModel.chatRepository.dispatchPendingMediaMessage(
            handle = pendingVideo,
            convId = convId,
            convType = convType,
            msgType = 1,
            content = uploadedMeta,
            replyToMsgId = reply?.id
        )
        L.d("CHAT_VM: ${items.size} videos dispatched")
        videoFiles.forEach { it.delete() }
    }
}
