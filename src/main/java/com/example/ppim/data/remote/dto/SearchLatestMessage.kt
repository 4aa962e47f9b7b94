/*
 * Holds one message summary; sender_name and content_text default to null, others required.
 */
package com.example.ppim.data.remote.dto

data class SearchLatestMessage(
    val id: String,
    val sender_id: Int,
    val sender_name: String? = null,
    val msg_type: Int,
    val content_text: String? = null,
    val created_at: Long
)
