/*
 * Login credentials; the captcha fields default to null, so they can be left out.
 */
package com.example.ppim.data.remote.dto

data class LoginRequest(
    val username: String,
    val password: String,
    val captcha_key: String? = null,
    val captcha_code: String? = null
)
