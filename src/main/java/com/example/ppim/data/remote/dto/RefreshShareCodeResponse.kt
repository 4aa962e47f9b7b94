/*
 * Returns a new share code together with its QR URL.
 */
package com.example.ppim.data.remote.dto

data class RefreshShareCodeResponse(
    val share_code: String,
    val qr_url: String
)
