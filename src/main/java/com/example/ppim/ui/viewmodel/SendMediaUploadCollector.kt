/*
 * Turns a batch image upload result into image entries appended to a caller-owned list, pairing
 * each response with its task by index. Failure is reported as a message string in a shared holder
 * instead of a flag. Later failures overwrite earlier messages, and a success never clears one, so
 * the caller sees the last error seen.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.util.Resource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SendMediaUploadCollector(
    private val imageTasks: List<FileRepository.ContentUriUploadTask>,
    private val lastError: Ref.ObjectRef<String?>,
    private val allItems: MutableList<Map<String, Any?>>
) : FlowCollector<Resource<List<UploadFileResponse>>> {
    override suspend fun emit(imgResult: Resource<List<UploadFileResponse>>) {
        // An Error replaces lastError with its own message.
        when (imgResult) {
            is Resource.Success -> {
                val uploads = imgResult.data.orEmpty()
                // A count mismatch stores a fixed message but keeps the matched items. For
                // example, 2 tasks and 1 response give one item plus the message.
                if (uploads.size != imageTasks.size) {
                    lastError.element = "图片上传失败"
                }
                uploads.forEachIndexed { index, imgUp ->
                    val task = imageTasks.getOrNull(index)
                    // A null response, or one with no matching task, is skipped with the same
                    // fixed message, and the other indexes are still processed.
                    if (imgUp == null || task == null) {
                        lastError.element = "图片上传失败"
                        return@forEachIndexed
                    }
                    val item = mutableMapOf<String, Any?>(
                        "type" to "image",
                        "file_id" to imgUp.id,
                        "storage_key" to imgUp.storage_key,
                        "width" to (imgUp.image_width ?: 0),
                        "height" to (imgUp.image_height ?: 0),
                        "size" to (imgUp.size_bytes ?: 0L),
                        "mime" to (imgUp.mime_type ?: task.mimeType),
                        "name" to (imgUp.orig_filename ?: task.fileName ?: "upload")
                    )
                    // The thumbnail key is added only when the upload response includes one.
                    imgUp.thumbnail_key?.let { item["thumbnail_key"] = it }
                    allItems += item
                }
            }
            is Resource.Error -> lastError.element = imgResult.message
            is Resource.Loading -> {}
        }
    }
}
