package com.example.ppim.data.remote.dto

/**
 * 消息有多少人读过
 */
data class MessageReadersResponse(
    val count: Int,
    val readers: List<MessageReader>,
    val next_cursor: String?,
    val has_more: Boolean
)
