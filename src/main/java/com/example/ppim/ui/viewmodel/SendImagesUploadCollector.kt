/*
 * Turns the result of a batch image upload into image entries appended to a list owned by the
 * caller. The i-th response is paired with the i-th upload task. Failure is reported through a
 * shared BooleanRef that this collector only ever sets to true, so the caller reads both the flag
 * and the list after collection ends.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SendImagesUploadCollector(
    private val imgTasks: List<FileRepository.ContentUriUploadTask>,
    private val hasError: Ref.BooleanRef,
    private val mediaItems: MutableList<Map<String, Any?>>
) : FlowCollector<Resource<List<UploadFileResponse>>> {
    override suspend fun emit(imgResult: Resource<List<UploadFileResponse>>) {
        when (imgResult) {
            is Resource.Success -> {
                val uploads = imgResult.data.orEmpty()
                // A count mismatch sets the flag but still keeps the responses that did arrive.
                // For example, 3 tasks and 2 responses set the flag and add 2 items.
                if (uploads.size != imgTasks.size) {
                    hasError.element = true
                }
                uploads.forEachIndexed { index, imgUp ->
                    val task = imgTasks.getOrNull(index)
                    // A null response, or a response beyond the last task, is skipped and flagged,
                    // and the remaining indexes are still processed.
                    if (imgUp == null || task == null) {
                        hasError.element = true
                        return@forEachIndexed
                    }
                    // Width, height and size default to 0. Mime falls back to the task's value;
                    // name falls back to the task's file name and then to "upload".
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
                    // 透传缩略图 key
                    imgUp.thumbnail_key?.let { item["thumbnail_key"] = it }
                    // The thumbnail key is added only when the server returned one.
                    mediaItems += item
                }
            }
            is Resource.Error -> {
                L.e("CHAT_VM: Upload images(batch) failed: ${imgResult.message}")
                hasError.element = true
            }
            is Resource.Loading -> {}
        }
    }
}
