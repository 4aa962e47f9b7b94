package com.example.ppim.data.remote.ws

/** Client sends a new message over WebSocket. */
data class SendMessageRequest(
    val type: Int = 1,
    val client_msg_id: String,
    val conv_id: Int,
    val conv_type: Int,
    val msg_type: Int,
    val content: Map<String, Any>,
    val quoted_msg_id: String? = null,
)
