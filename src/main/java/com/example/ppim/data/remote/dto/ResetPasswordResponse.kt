/*
 * Carries a required ok flag and an optional msg defaulting to null.
 */
package com.example.ppim.data.remote.dto

data class ResetPasswordResponse(
    val ok: Boolean,
    val msg: String? = null
)
