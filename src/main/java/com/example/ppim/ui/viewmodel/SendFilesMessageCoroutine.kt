/*
 * Sends one message made of several files. It first stores a pending message that holds local
 * metadata, then uploads each file in order. If every upload succeeds it promotes the pending
 * entry with the server's file details; otherwise it marks the entry failed. The handle returned
 * by the pending insert is what both the dispatch and the failure calls take, so that insert must
 * come first; if it returns null, send stops before any upload or deletion. Once the insert
 * succeeds, the local files are deleted whether the upload succeeded or failed.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import java.io.File

/** Helper for ChatViewModel.sendFilesMessage coroutine */
internal class SendFilesMessageCoroutine(
    private val files: List<File>,
    private val text: String?,
    private val viewModel: ChatViewModel,
    private val owner: AccountEpochSnapshot,
    private val convId: Int,
    private val convType: Int,
    private val reply: MessageEntity?,
    private val onSuccess: () -> Unit,
    private val displayNames: List<String>
) {
    suspend fun send() {
            // 准备文件列表元数据
            val fileInfos = files.mapIndexed { index, file ->
                val displayName = displayNames.getOrNull(index) ?: file.name
                // Display names are matched to files by index, and a missing name falls back to
                // the file's own name. For example, two files with displayNames ["a.pdf"] get
                // "a.pdf" and then the second file's name. The mime value here is always the
                // generic binary type; the dispatched content uses the type the server reports.
                mapOf(
                    "local_path" to file.absolutePath,
                    "name" to displayName,
                    "size" to file.length(),
                    "mime" to "application/octet-stream"
                )
            }

            // 插入 pending 消息
            val contentMap = mutableMapOf<String, Any>()
            contentMap["files"] = fileInfos
            // A null or blank caption is left out of the content entirely instead of being stored
            // empty.
            if (!text.isNullOrBlank()) {
                contentMap["caption"] = text
            }
            val pendingHandle = viewModel.chatRepository.insertPendingMediaMessage(
                expectedOwner = owner,
                convId = convId,
                convType = convType,
                msgType = 2,
                content = contentMap,
                replyToMsgId = reply?.id,
                replyToContentSnapshot = reply?.let { viewModel.buildLocalQuotedSnapshot(it) }
            ) ?: return
            val clientMsgId = pendingHandle.clientMsgId
            L.d("CHAT_VM: sendFilesMessage pending inserted clientMsgId=$clientMsgId convId=$convId count=${files.size}")
            // tryEmit does not suspend, so the scroll request cannot hold up the send.
            viewModel._scrollToBottomEvent.tryEmit(Unit)
            // onSuccess runs as soon as the pending entry exists and before any upload starts, so
            // the caller is notified even if an upload later fails.
            onSuccess()

            // 上传所有文件并收集结果
            val filesArray = mutableListOf<Map<String, Any>>()
            // Each upload flow is collected to completion, and only afterwards does any recorded
            // error end the loop.
            var uploadError: String? = null
            for ((index, file) in files.withIndex()) {
                val displayName = displayNames.getOrNull(index) ?: file.name
                viewModel.fileRepository.uploadFile(file, "messages", fileName = displayName).collect { uploadResult ->
                    when (uploadResult) {
                        is Resource.Error -> uploadError = uploadResult.message
                        is Resource.Success -> {
                            val uploadResponse = uploadResult.data
                            // When response fields are missing, the entry gets 0, an empty string
                            // or the display name in their place.
                            filesArray.add(mapOf(
                                "file_id" to (uploadResponse?.id ?: 0),
                                "storage_key" to (uploadResponse?.storage_key ?: ""),
                                "size" to (uploadResponse?.size_bytes ?: 0L),
                                "mime" to (uploadResponse?.mime_type ?: ""),
                                "name" to (uploadResponse?.orig_filename ?: displayName)
                            ))
                        }
                        is Resource.Loading -> {}
                    }
                }
                // Files uploaded before the failing one stay in filesArray but are never sent,
                // because the message is marked failed below.
                if (uploadError != null) break
            }

            // An empty files list leaves filesArray empty, so the message is marked failed even
            // though no error message was set.
            if (uploadError != null || filesArray.isEmpty()) {
                viewModel.chatRepository.markMediaMessageFailed(pendingHandle)
            } else {
                // 上传完成 → 升级为真正的消息
                val sentContent = mutableMapOf<String, Any?>()
                // The dispatched content carries server-side ids and keys instead of the local
                // paths stored in the pending entry.
                sentContent["files"] = filesArray
                if (!text.isNullOrBlank()) {
                    sentContent["caption"] = text
                }
                viewModel.chatRepository.dispatchPendingMediaMessage(
                    handle = pendingHandle,
                    convId = convId,
                    convType = convType,
                    msgType = 2,
                    content = sentContent,
                    replyToMsgId = reply?.id
                )
                L.d("CHAT_VM: ${filesArray.size} files dispatched")
            }

            // 删除本地文件
            files.forEach { it.delete() }
    }
}
