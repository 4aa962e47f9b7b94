package com.example.ppim.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * 会话实体，表名 conversations。
 *
 * @param type 0 私聊 1 群聊
 * @param peerId 私聊时对方用户 ID，群聊时为 null
 * @param remark 会话备注
 * @param lastMsgId 最后一条消息 ID
 * @param lastMsgSenderName 最后一条消息发送者显示名；可为 null
 * @param lastMsgType 最后一条消息类型；可为 null
 * @param isPinned 是否置顶
 * @param description 群公告
 * @param peerLastReadMsgId 私聊：对方最后读过的消息 ID
 * @param avatarStorageKey 群头像 storage_key
 * @param initialMessagesFetched 本地是否曾成功拉取过首屏消息
 * @param isMuted 会话屏蔽消息
 * @param clearedBeforeMsgId 本机隐藏此 msg_id 及更早消息；null 表示未隐藏
 * @param hasMentionMe 是否存在「@ 我」的群消息
 */
@Entity(
    tableName = "conversations",
    primaryKeys = ["id", "ownerId"],
    indices = [Index(value = ["ownerId", "type"])]
)
/**
 * Rows are keyed by id and ownerId together, so the same conversation id can appear once for each
 * owner. A row built without an ownerId is stored under owner 0. The (ownerId, type) index serves
 * lookups filtered by owner, optionally also by type.
 */
data class ConversationEntity(
    val id: Int,
    val ownerId: Int = 0,
    val type: Int,
    val name: String,
    val peerId: Int?,
    val groupId: Int? = null,
    val lastMsgPreview: String?,
    val lastMsgTime: Long,
    val lastMsgId: String?,
    val lastMsgSenderId: Int? = null,
    val lastMsgSenderName: String? = null,
    val lastMsgType: Int? = null,
    val unreadCount: Int,
    val isPinned: Boolean,
    val pinnedAt: Long? = null,
    val remark: String? = null,
    val description: String? = null,
    val avatarStorageKey: String? = null,
    val peerLastReadMsgId: String? = null,
    val initialMessagesFetched: Boolean = false,
    val isMuted: Boolean = false,
    val clearedBeforeMsgId: String? = null,
    val hasMentionMe: Boolean = false,
)
