/*
 * Describes an uploaded file; only id and storage_key are required, and every other field is
 * nullable with a null default.
 */
package com.example.ppim.data.remote.dto

data class UploadFileResponse(
    val id: Int,
    val storage_key: String,
    val thumbnail_key: String? = null,
    val mime_type: String? = null,
    val size_bytes: Long? = null,
    val image_width: Int? = null,
    val image_height: Int? = null,
    val ext_name: String? = null,
    val orig_filename: String? = null
)
