/*
 * Maps an image upload flow to one image id or an error message. Loading is ignored, and each
 * failure path ends in onError, with a fixed fallback text.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for image upload result: success requires exactly one uploaded file, else onError.
 */
internal class ImageUploadCollector(
    private val onError: (String) -> Unit,
    private val onSuccess: (imageId: Int) -> Unit
) : FlowCollector<Resource<List<UploadFileResponse>>> {
    override suspend fun emit(value: Resource<List<UploadFileResponse>>) {
        when (value) {
            is Resource.Loading -> { }
            is Resource.Success -> {
                // A null list, an empty list or a list of two or more files all give null here.
                // For example, a two-file result goes to onError.
                val id = value.data?.singleOrNull()?.id
                if (id != null) onSuccess(id) else onError("图片上传失败")
            }
            is Resource.Error -> onError(value.message ?: "图片上传失败")
        }
    }
}
