package com.example.ppim.data.remote.dto

/**
 * 发送短信验证码请求
 */
data class SmsSendRequest(
    val phone: String,
    val country_code: String = "+86",
    val captcha_key: String,
    val captcha_code: String,
    val scene: String
)
