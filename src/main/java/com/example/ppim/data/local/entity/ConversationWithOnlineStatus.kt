/*
 * Pairs a conversation row with the joined is_online column so a list item shows one online flag:
 * group chats (type 1) always count as online, and a null status for a private chat counts as
 * offline.
 */
package com.example.ppim.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Embedded

/**
 * 会话列表项：会话信息 + 私聊好友在线状态。群聊（type=1）在线状态恒为 true。
 *
 * @param conversation 会话实体
 * @param friendOnline 好友在线状态（仅私聊用）
 */
data class ConversationWithOnlineStatus(
    @Embedded val conversation: ConversationEntity,
    @ColumnInfo(name = "is_online") val friendOnline: Boolean?
) {
    /** 群聊恒在线，私聊用 friendOnline */
    val isOnline: Boolean
        get() = if (conversation.type == 1) true else (friendOnline ?: false)

    /** 对方 / 群的资料名与头像，未写入时为 null */
    val friendName: String? get() = conversation.peerName
    val friendAvatarUrl: String? get() = conversation.peerAvatarUrl
    /**
     * Returns the stored group profile name, not the conversation's own name column.
     */
    val groupName: String? get() = conversation.groupName
    val groupAvatarUrl: String? get() = conversation.groupAvatarUrl
}
