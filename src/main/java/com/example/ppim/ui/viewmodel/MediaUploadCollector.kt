/*
 * Turns a successful video upload result into a media item map and appends it to the shared
 * allItems list. On failure it records the message in the shared lastError cell. Cover fields come
 * from reference cells that a cover collector fills, so that collector's success must be emitted
 * before this one for the cover to be included.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.Resource
import com.example.ppim.util.VideoMetadata
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class MediaUploadCollector(
    private val metadata: VideoMetadata,
    private val coverFileId: Ref.IntRef,
    private val coverStorageKey: Ref.ObjectRef<String?>,
    private val coverWidth: Ref.IntRef,
    private val coverHeight: Ref.IntRef,
    private val allItems: MutableList<Map<String, Any>>,
    private val lastError: Ref.ObjectRef<String?>
) : FlowCollector<Resource<UploadFileResponse>> {
    override suspend fun emit(resource: Resource<UploadFileResponse>) {
        when (resource) {
            is Resource.Success -> {
                // Null data on success adds no item and leaves lastError untouched.
                val data = resource.data ?: return
                // Duration comes from the local metadata, not the server response; a missing size
                // becomes 0L, a missing mime type becomes video/mp4, and a missing name becomes an
                // empty string.
                val item = mutableMapOf<String, Any>(
                    "type" to "video",
                    "file_id" to data.id,
                    "storage_key" to data.storage_key,
                    "duration" to metadata.duration,
                    "size" to (data.size_bytes ?: 0L),
                    "mime" to (data.mime_type ?: "video/mp4"),
                    "name" to (data.orig_filename ?: "")
                )
                // Cover details are attached only when a cover was uploaded
                if (coverFileId.element > 0) {
                    // A positive id is the only sign that a cover exists; for example, an id of 0
                    // skips all four cover keys.
                    item["cover_file_id"] = coverFileId.element
                    val sk = coverStorageKey.element
                    // A null storage key omits only cover_storage_key; the id, width and height
                    // are still added.
                    if (sk != null) {
                        item["cover_storage_key"] = sk
                    }
                    item["width"] = coverWidth.element
                    item["height"] = coverHeight.element
                }
                allItems.add(item)
            }
            is Resource.Error -> {
                // Each failure overwrites the previous message, and items already added to
                // allItems stay in place.
                lastError.element = resource.message
            }
            is Resource.Loading -> {}
        }
    }
}
