/*
 * Handles every emission of a video upload flow and logs each state. On success it merges the
 * server response, the local duration and any cover data held in shared reference cells into a map
 * and appends it to mediaItems. On failure it logs the error and stores it in lastError; while
 * loading it logs the file name. The cover cells are written elsewhere, so the cover success must
 * arrive first.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.VideoMetadata
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class VideoUploadCollector(
    private val metadata: VideoMetadata,
    private val coverFileId: Ref.IntRef,
    private val coverStorageKey: Ref.ObjectRef<String?>,
    private val coverWidth: Ref.IntRef,
    private val coverHeight: Ref.IntRef,
    private val mediaItems: MutableList<Map<String, Any>>,
    private val lastError: Ref.ObjectRef<String?>,
    private val videoFile: File
) : FlowCollector<Resource<UploadFileResponse>> {
    override suspend fun emit(resource: Resource<UploadFileResponse>) {
        when (resource) {
            is Resource.Success -> {
                // A success without data appends nothing and records no error.
                val data = resource.data ?: return
                // Missing size, mime type and name fall back to 0L, video/mp4 and an empty string;
                // duration comes from metadata, not from the response.
                val map = mutableMapOf<String, Any>(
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
                    // Entered only when the cover id is above zero; an id of 0 or less leaves out
                    // every cover key.
                    map["cover_file_id"] = coverFileId.element
                    val element = coverStorageKey.element
                    // Without a storage key the cover id and dimensions are still sent, and width
                    // or height may be 0 when the cover collector found none.
                    if (element != null) {
                        map["cover_storage_key"] = element
                    }
                    map["width"] = coverWidth.element
                    map["height"] = coverHeight.element
                }
                mediaItems.add(map)
            }
            is Resource.Error -> {
                L.e("CHAT_VM: Upload video failed: " + resource.message)
                // Only the latest failure message is kept, since each error overwrites lastError.
                lastError.element = resource.message
            }
            is Resource.Loading -> {
                // videoFile is used only for this progress log.
                L.d("CHAT_VM: Uploading video " + videoFile.name + "...")
            }
        }
    }
}
