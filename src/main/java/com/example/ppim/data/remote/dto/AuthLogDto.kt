package com.example.ppim.data.remote.dto

/**
 * 单条登录日志（用户侧自查）。
 */
data class AuthLogDto(
    val id: Int,
    val result: Boolean,
    val is_new_device: Boolean,
    val device_id: String?,
    val device_model: String?,
    val platform: String?,
    val ua: String?,
    val city: String?,
    val created_at: Long?,
    val token_hint: String?,
    val fail_reason_text: String?
)
