package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L

/** Callback when a file is uploaded for notice (success). */
internal suspend fun onFileUploadedForNotice(response: UploadFileResponse, onSuccess: (fileId: Int) -> Unit) {
    // Only the server-assigned id is passed on; the rest of the response is dropped.
    L.d("GROUP_VM: File uploaded, id=${response.id}")
    onSuccess(response.id)
}
