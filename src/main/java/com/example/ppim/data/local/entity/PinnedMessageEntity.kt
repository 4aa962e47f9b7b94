/*
 * Room table row holding a pinned message's sender, content and quote details, scoped by owner and
 * conversation.
 */
package com.example.ppim.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one row per message for each owner and conversation, so inserting the
 * same message again conflicts; the other index covers sorting by pinnedAt within one owner's
 * conversation.
 */
@Entity(
    tableName = "pinned_messages",
    indices = [Index(value = ["ownerId", "convId", "pinnedAt"]), Index(value = ["ownerId", "convId", "messageId"], unique = true)]
)
data class PinnedMessageEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val ownerId: Int = 0,             // 当前登录用户 ID，多账号数据隔离
    val convId: Int,
    val messageId: String,
    val senderId: Int,
    val senderNickname: String?,
    val senderAvatarStorageKey: String? = null,
    val msgType: Int,
    val content: String,
    val mentionUids: String? = null,
    val quotedMsgId: String? = null,
    val quotedSnapshot: String? = null,
    val pinnedAt: Long,
    val pinnedBy: Int?,
    val createdAt: Long
)
