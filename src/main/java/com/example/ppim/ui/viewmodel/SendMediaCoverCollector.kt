/*
 * Copies the id, storage key and dimensions of an uploaded cover image into four holders owned by
 * the caller, which reads them after collecting the upload flow. Only Success writes to the
 * holders; Error and Loading leave whatever values the caller set.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.Resource
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SendMediaCoverCollector(
    private val coverFileId: Ref.IntRef,
    private val coverStorageKey: Ref.ObjectRef<String?>,
    private val coverWidth: Ref.IntRef,
    private val coverHeight: Ref.IntRef
) : FlowCollector<Resource<UploadFileResponse>> {
    override suspend fun emit(coverResult: Resource<UploadFileResponse>) {
        when (coverResult) {
            is Resource.Success -> {
                val data = coverResult.data
                // A Success with null data still overwrites the holders, setting the id and
                // dimensions to 0 and the key to null.
                coverFileId.element = data?.id ?: 0
                coverStorageKey.element = data?.storage_key
                coverWidth.element = data?.image_width ?: 0
                coverHeight.element = data?.image_height ?: 0
            }
            is Resource.Error -> Unit
            is Resource.Loading -> Unit
        }
    }
}
