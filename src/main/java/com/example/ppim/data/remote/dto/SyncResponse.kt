/*
 * One page of timeline sync results; data_lost defaults to false and last_acked_seq to null.
 */
package com.example.ppim.data.remote.dto

data class SyncResponse(
    val items: List<TimelineItem>,
    val current_max_seq: Long,
    val has_more: Boolean,
    val last_acked_seq: Long? = null,
    val data_lost: Boolean? = false
)
