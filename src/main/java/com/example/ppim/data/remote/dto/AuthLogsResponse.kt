package com.example.ppim.data.remote.dto

/**
 * 登录日志响应容器（cursor 分页）。
 */
data class AuthLogsResponse(
    val items: List<AuthLogDto>,
    val has_more: Boolean,
    val next_cursor: Int?
)
