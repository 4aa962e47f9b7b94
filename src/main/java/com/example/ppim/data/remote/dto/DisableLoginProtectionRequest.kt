/*
 * Holds an optional sms_code and an optional password, both null by default.
 */
package com.example.ppim.data.remote.dto

data class DisableLoginProtectionRequest(
    val sms_code: String? = null,
    val password: String? = null
)
