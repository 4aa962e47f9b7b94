/*
 * Collects the outcome of a cover-image upload and writes the uploaded file's id, storage key and
 * size into shared reference cells. The video collectors read those cells when their own upload
 * succeeds, so this collector must receive its success first for cover data to reach the media
 * item.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class CoverUploadCollector(
    private val coverFileId: Ref.IntRef,
    private val coverStorageKey: Ref.ObjectRef<String?>,
    private val coverWidth: Ref.IntRef,
    private val coverHeight: Ref.IntRef
) : FlowCollector<Resource<UploadFileResponse>> {
    override suspend fun emit(resource: Resource<UploadFileResponse>) {
        when (resource) {
            is Resource.Success -> {
                // A success with null data returns early and leaves all four cells as they were.
                val data = resource.data ?: return
                coverFileId.element = data.id
                coverStorageKey.element = data.storage_key
                // Missing dimensions are stored as 0 rather than left unset.
                coverWidth.element = data.image_width ?: 0
                coverHeight.element = data.image_height ?: 0
            }
            is Resource.Error -> {
                // A failure only logs a warning and writes no cell or lastError, so it does not
                // mark the overall upload as failed.
                L.w("CHAT_VM: Upload cover failed: " + resource.message + ", continuing without cover")
            }
            is Resource.Loading -> {}
        }
    }
}
