/*
 * Only ok is required, while country_code and phone default to null.
 */
package com.example.ppim.data.remote.dto

data class BindPhoneResponse(
    val ok: Boolean,
    val country_code: String? = null,
    val phone: String? = null
)
