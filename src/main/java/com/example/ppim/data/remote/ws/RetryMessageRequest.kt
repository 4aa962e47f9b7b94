package com.example.ppim.data.remote.ws

import com.google.gson.JsonElement

/**
 * 失败消息重试请求（对应 type = 1）。
 */
data class RetryMessageRequest(
    val type: Int = 1,
    val client_msg_id: String,
    val conv_id: Int,
    val conv_type: Int,
    val msg_type: Int,
    val content: JsonElement,
    val quoted_msg_id: String? = null
)
