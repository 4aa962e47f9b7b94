/*
 * Turns each emission of an avatar upload flow into an outcome. Loading is ignored. A successful
 * upload hands its storage key to the view model's group profile update, which reports through the
 * same two callbacks. A missing payload or an error goes straight to onError.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for avatar file upload result; on success updates group profile with storage key.
 */
internal class AvatarUploadCollector(
    private val viewModel: GroupViewModel,
    private val groupId: Int,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<UploadFileResponse>> {
    override suspend fun emit(value: Resource<UploadFileResponse>) {
        when (value) {
            is Resource.Loading -> { }
            is Resource.Success -> {
                val data = value.data
                // A Success carrying no data is reported as a failure instead of updating the
                // profile.
                if (data != null) {
                    viewModel.updateGroupProfile(
                        groupId = groupId,
                        avatarStorageKey = data.storage_key,
                        onSuccess = onSuccess,
                        onError = onError
                    )
                } else {
                    L.e("GROUP_VM: Avatar upload returned null data")
                    onError("头像上传异常：未返回文件信息")
                }
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Avatar upload failed: ${value.message}")
                // Falls back to a fixed text when the error has no message, so onError gets a
                // non-null string.
                onError(value.message ?: "上传失败")
            }
        }
    }
}
