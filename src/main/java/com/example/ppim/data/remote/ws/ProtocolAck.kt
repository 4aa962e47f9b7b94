package com.example.ppim.data.remote.ws

/**
 * 协议级消息回执（对应 type = -10），包含 seq 和 ts。
 */
data class ProtocolAck(
    val type: Int = -10,
    val seq: Long,
    val ts: Long
)
