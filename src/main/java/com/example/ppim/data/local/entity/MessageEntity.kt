package com.example.ppim.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * originId defaults to this message's own id when omitted, but copy() with a new id keeps the old
 * originId.
 * clientMsgId holds the client id of an outgoing message until the server id replaces it; senderName
 * defaults to the nickname and is what search matches.
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["msgId", "ownerId"],
    indices = [Index(value = ["ownerId", "convId", "seq"]), Index(value = ["clientMsgId"])]
)
data class MessageEntity(
    @ColumnInfo(name = "msgId") val id: String,
    val ownerId: Int,
    val convId: Int,
    val seq: Long,
    val senderId: Int,
    val senderNickname: String?,
    val senderCardName: String? = null,
    @ColumnInfo(name = "senderAvatar") val senderAvatarStorageKey: String? = null,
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
    val quotedSnapshot: String? = null,     // 被引用消息快照
    val clientMsgId: String? = null,
    val senderName: String = senderNickname ?: "",
    val isRead: Boolean = false,
    val isRecalled: Boolean = false
)
