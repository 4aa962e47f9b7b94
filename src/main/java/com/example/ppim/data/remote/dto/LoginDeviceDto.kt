package com.example.ppim.data.remote.dto

/**
 * 登录设备历史 DTO。
 */
data class LoginDeviceDto(
    val device_key: String,
    val device_id: String?,
    val platform: String?,
    val device_model: String?,
    val ua_hash: String?,
    val city: String?,
    val first_seen_at: Long?,
    val last_seen_at: Long?,
    val is_current: Boolean,
    val login_count: Int?
)
