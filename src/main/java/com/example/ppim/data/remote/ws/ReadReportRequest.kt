package com.example.ppim.data.remote.ws

/**
 * 已读上报请求（对应 type = 101）。
 */
data class ReadReportRequest(
    val type: Int = 101,
    val conv_type: Int,             // 会话类型
    val conv_id: Int,               // 会话 ID
    val last_read_msg_id: String    // 当前已读到的最新消息 ID
)
