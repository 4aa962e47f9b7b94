/*
 * Only ok is required; country_code, phone and expires_in default to null when not given.
 */
package com.example.ppim.data.remote.dto

data class SendToBoundResponse(
    val ok: Boolean,
    val country_code: String? = null,
    val phone: String? = null,
    val expires_in: Int? = null
)
