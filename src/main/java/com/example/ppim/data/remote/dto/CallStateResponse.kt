/*
 * Holds one call's reported state: identifiers, a role string, status codes, peer details, time
 * fields and heartbeat interval; only end_reason, answered_at and hard_end_at may be null.
 */
package com.example.ppim.data.remote.dto

data class CallStateResponse(
    val call_id: String,
    val call_uuid: String,
    val role: String,
    val status: Int,
    val state: String,
    val end_reason: Int?,
    val event_version: Int,
    val peer_info: CallActivePeerInfo,
    val call_type: Int,
    val started_at: Long,
    val ring_deadline_at: Long,
    val answered_at: Long?,
    val hard_end_at: Long?,
    val accepted_by_this_device: Boolean,
    val heartbeat_interval_sec: Int,
    val server_time: Long
)
