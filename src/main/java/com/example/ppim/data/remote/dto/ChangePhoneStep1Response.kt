/*
 * Result of phone-change step one; its change_token is what ChangePhoneStep2Request sends back.
 */
package com.example.ppim.data.remote.dto

data class ChangePhoneStep1Response(
    val change_token: String,
    val expires_in: Int? = null
)
