package com.example.ppim.data.remote.dto

/** 登录保护状态响应 */
data class LoginProtectionDto(
    val enabled: Boolean,
    val can_enable: Boolean,
    val reason: String?
)
