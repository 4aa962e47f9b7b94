/*
 * Groups an app id, token, channel name, numeric uid, expiry, hard end, and renewal and heartbeat
 * timing values.
 */
package com.example.ppim.data.remote.dto

data class CallTokenResponse(
    val app_id: String,
    val token: String,
    val channel_name: String,
    val uid: Long,
    val expire_at: Long,
    val hard_end_at: Long,
    val renew_before_sec: Int,
    val heartbeat_interval_sec: Int
)
