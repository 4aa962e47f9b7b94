/*
 * Carries a register token together with a captcha key and its entered code.
 */
package com.example.ppim.data.remote.dto

data class VerifyRegisterCaptchaRequest(
    val register_token: String,
    val captcha_key: String,
    val captcha_code: String
)
