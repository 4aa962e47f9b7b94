/*
 * Carries a share code and QR URL, with optional nickname and avatar key.
 */
package com.example.ppim.data.remote.dto

data class MyQrCodeResponse(
    val share_code: String,
    val qr_url: String,
    val nickname: String?,
    val avatar_storage_key: String? = null
)
