/*
 * Holds one call's type, status and timing; end_reason, answered_at and ended_at may be null.
 */
package com.example.ppim.data.remote.dto

data class CallContent(
    val call_id: String,
    val call_type: Int,
    val status: Int,
    val end_reason: Int?,
    val duration: Int,
    val started_at: Long,
    val answered_at: Long?,
    val ended_at: Long?
)
