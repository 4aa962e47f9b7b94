package com.example.ppim.data.remote.dto

import com.google.gson.JsonElement

/**
 * 群内已置顶消息.
 */
data class PinnedMessageDto(
    val id: String,
    val sender_id: Int,
    val sender_info: SenderInfoDto?,
    val msg_type: Int,
    val content: JsonElement,
    val mention_uids: List<Int>? = null,
    val quoted_msg_id: String? = null,
    val quoted_snapshot: JsonElement? = null,
    val pinned_at: Long? = null,
    val pinned_by: Int? = null,
    val created_at: Long,
)
