package com.example.ppim.data.remote.dto

/**
 * 发送短信验证码响应
 */
data class SmsSendResponse(
    val ok: Boolean,
    val expires_in: Int? = null  // 验证码有效期
)
