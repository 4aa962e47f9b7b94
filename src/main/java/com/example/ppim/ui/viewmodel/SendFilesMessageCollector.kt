/*
 * Collects upload results for one file: a success appends a metadata map to the shared fileObjs
 * list, and an error stores its message in lastError, overwriting any earlier one.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.UploadFileResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class SendFilesMessageCollector<T : Any?>(val fileObjs: MutableList<Map<String, Any?>>, val displayName: String, val file: File, val lastError: Ref.ObjectRef<String?>) : FlowCollector<Resource<UploadFileResponse>> {
    override suspend fun emit(value: Resource<UploadFileResponse>) {
        when (value) {
            is Resource.Success -> {
                // A success without data adds nothing.
                val uploaded = value.data ?: return
                // Missing server fields fall back to the local display name, the local file length
                // and a generic binary MIME type.
                fileObjs.add(mapOf(
                    "file_id" to uploaded.id,
                    "name" to (uploaded.orig_filename ?: displayName),
                    "size" to (uploaded.size_bytes ?: file.length()),
                    "mime" to (uploaded.mime_type ?: "application/octet-stream"),
                    "storage_key" to uploaded.storage_key
                ))
            }
            is Resource.Error -> {
                L.e("CHAT_VM: Upload file failed: ${value.message}")
                lastError.element = value.message
            }
            is Resource.Loading -> {}
        }
    }
}
