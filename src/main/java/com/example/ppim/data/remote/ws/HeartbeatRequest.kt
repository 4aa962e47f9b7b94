package com.example.ppim.data.remote.ws

/**
 * 心跳请求（type = -1）。
 */
data class HeartbeatRequest(
    val type: Int = WsManager.HEARTBEAT_TYPE,
    val ts: Long = System.currentTimeMillis()   // 当前 Unix ms
)
