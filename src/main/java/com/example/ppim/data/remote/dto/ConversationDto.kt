/*
 * Holds one conversation as an immutable record: its identity and type, peer or group link,
 * last-message summary, unread and pin state, read markers for both sides, and optional embedded
 * pinned and recent messages.
 */
package com.example.ppim.data.remote.dto

/**
 * Only the fields through last_msg_id, plus unread_count and is_pinned, have no defaults; any
 * other field may be omitted and falls back to null or false.
 */
data class ConversationDto(
    val id: Int,
    val conv_type: Int,
    val name: String,
    val peer_id: Int?,
    val group_id: Int?,
    val last_msg_preview: String?,
    val last_msg_time: Long?,
    val last_msg_id: String?,
    val last_msg_sender_id: Int? = null,
    val last_msg_sender_name: String? = null,
    val last_msg_type: Int? = null,
    val unread_count: Int,
    val is_pinned: Boolean,
    val pinned_at: Long? = null,
    val online: Boolean? = false,
    val is_hidden: Boolean? = null,
    val remark: String? = null,
    val description: String? = null,
    val avatar_storage_key: String? = null,
    val last_read_msg_id: String? = null,  // 我最后阅读的消息 ID
    val friend_last_read_msg_id: String? = null,  // 对方最后阅读的消息 ID
    val is_muted: Boolean = false,  // 会话免打扰
    val cleared_before_msg_id: String? = null,  // 清空记录的分界消息 ID
    val pinned_messages: List<com.example.ppim.data.remote.dto.PinnedMessageDto>? = null,
    val recent_messages: List<com.example.ppim.data.remote.dto.MessageDto>? = null
)
