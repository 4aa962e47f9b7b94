/*
 * Carries a scene plus a captcha key and code, all required non-null strings.
 */
package com.example.ppim.data.remote.dto

data class SendToBoundRequest(
    val scene: String,
    val captcha_key: String,
    val captcha_code: String
)
