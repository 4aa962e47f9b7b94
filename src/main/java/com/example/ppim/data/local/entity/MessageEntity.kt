package com.example.ppim.data.local.entity

/**
 * originId defaults to this message's own id when omitted, but copy() with a new id keeps the old
 * originId.
 */
data class MessageEntity(
    val id: String,
    val ownerId: Int,
    val convId: Int,
    val seq: Long,
    val senderId: Int,
    val senderNickname: String?,
    val senderCardName: String? = null,
    val senderAvatarStorageKey: String? = null,
    val receiverId: Int,
    val content: String,
    val type: Int,
    val serviceType: Int? = null,
    val timestamp: Long,
    val isFromMe: Boolean,
    val status: Int,
    val failReason: String? = null,
    val originId: String = id,
    val mentionUids: String? = null,
    val quotedMsgId: String? = null,        // 被引用消息ID
    val quotedSnapshot: String? = null      // 被引用消息快照
)
