/*
 * Carries the registration form fields; country_code defaults to "+86" when not supplied.
 */
package com.example.ppim.data.remote.dto

data class RegisterVerifyRequest(
    val username: String,
    val nickname: String,
    val password: String,
    val country_code: String = "+86",
    val phone: String,
    val auth_code: String
)
