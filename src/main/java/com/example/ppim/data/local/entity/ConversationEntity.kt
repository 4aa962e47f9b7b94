package com.example.ppim.data.local.entity

import androidx.room.ColumnInfo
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
    primaryKeys = ["id", "owner_id"],
    indices = [Index(value = ["owner_id", "conversation_type"])]
)
/**
 * Rows are keyed by id and ownerId together, so the same conversation id can appear once for each
 * owner. A row built without an ownerId is stored under owner 0. The (ownerId, type) index serves
 * lookups filtered by owner, optionally also by type.
 */
data class ConversationEntity(
    val id: Int,
    @ColumnInfo(name = "owner_id") val ownerId: Int = 0,
    @ColumnInfo(name = "conversation_type") val type: Int,
    val name: String,
    @ColumnInfo(name = "peer_id") val peerId: Int?,
    @ColumnInfo(name = "group_id") val groupId: Int? = null,
    @ColumnInfo(name = "last_message_text") val lastMsgPreview: String?,
    @ColumnInfo(name = "last_message_at") val lastMsgTime: Long,
    @ColumnInfo(name = "last_msg_id") val lastMsgId: String?,
    @ColumnInfo(name = "last_message_sender_id") val lastMsgSenderId: Int? = null,
    @ColumnInfo(name = "last_message_sender_name") val lastMsgSenderName: String? = null,
    @ColumnInfo(name = "last_message_type") val lastMsgType: Int? = null,
    @ColumnInfo(name = "unread_count") val unreadCount: Int,
    @ColumnInfo(name = "is_pinned") val isPinned: Boolean,
    @ColumnInfo(name = "pinned_at") val pinnedAt: Long? = null,
    val remark: String? = null,
    val description: String? = null,
    val avatarStorageKey: String? = null,
    @ColumnInfo(name = "peer_last_read_msg_id") val peerLastReadMsgId: String? = null,
    @ColumnInfo(name = "initial_messages_fetched") val initialMessagesFetched: Boolean = false,
    @ColumnInfo(name = "is_muted") val isMuted: Boolean = false,
    @ColumnInfo(name = "cleared_before_msg_id") val clearedBeforeMsgId: String? = null,
    @ColumnInfo(name = "has_mention_me") val hasMentionMe: Boolean = false,
    @ColumnInfo(name = "active_mention_anchor_msg_id") val activeMentionAnchorMsgId: String? = null,
    // 对方 / 群资料变更时由 updatePeerInfo / updateGroupInfo 写入
    @ColumnInfo(name = "peer_name") val peerName: String? = null,
    @ColumnInfo(name = "peer_avatar_url") val peerAvatarUrl: String? = null,
    @ColumnInfo(name = "group_name") val groupName: String? = null,
    @ColumnInfo(name = "group_avatar_url") val groupAvatarUrl: String? = null,
)
