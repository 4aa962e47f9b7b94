/*
 * Holds the server's view of one active call: its ids, role, state, peer, timing deadlines and
 * heartbeat interval. Every field except client_call_id must be passed to the constructor,
 * including the nullable ones.
 */
package com.example.ppim.data.remote.dto

data class CallActiveResponse(
    val call_id: String,
    val call_uuid: String,
    val role: String,
    val status: Int,
    val state: String,
    val event_version: Int,
    val peer_info: CallActivePeerInfo,
    val call_type: Int,
    val started_at: Long,
    val ring_deadline_at: Long,
    val answered_at: Long?,
    val hard_end_at: Long?,
    val server_time: Long,
    val heartbeat_interval_sec: Int,
    val channel_name: String?,
    val client_call_id: String? = null
)
