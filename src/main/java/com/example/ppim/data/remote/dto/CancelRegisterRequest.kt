/*
 * Wraps only the register_token string; data class equality compares that single value.
 */
package com.example.ppim.data.remote.dto

data class CancelRegisterRequest(
    val register_token: String
)
