/*
 * Holds one login session: its token, optional device details and Long timestamps, plus flags for
 * revoked and current.
 */
package com.example.ppim.data.remote.dto

data class LoginSessionDto(
 val token: String,
 val device_id: String?,
 val device_model: String?,
 val platform: String?,
 val city: String?,
 val ua_hash: String?,
 val iat_ms: Long?,
 val last_seen_ms: Long?,
 val last_hb_ms: Long?,
 val revoked: Boolean,
 val is_current: Boolean
)
