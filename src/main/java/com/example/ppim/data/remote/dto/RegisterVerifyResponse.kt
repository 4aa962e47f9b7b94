/*
 * Every field is nullable with a null default, so any may be absent.
 */
package com.example.ppim.data.remote.dto

data class RegisterVerifyResponse(
    val register_token: String? = null,
    val expires_in: Int? = null,
    val requirements: RegisterVerifyRequirements? = null,
    val field: String? = null
)
