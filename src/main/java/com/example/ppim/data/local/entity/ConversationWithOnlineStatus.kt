package com.example.ppim.data.local.entity

/**
 * 会话列表项：会话信息 + 私聊好友在线状态。群聊（type=1）在线状态恒为 true。
 *
 * @param conversation 会话实体
 * @param friendOnline 好友在线状态（仅私聊用）
 */
data class ConversationWithOnlineStatus(
    val conversation: ConversationEntity,
    val friendOnline: Boolean?
) {
    /** 群聊恒在线，私聊用 friendOnline */
    val isOnline: Boolean
        get() = if (conversation.type == 1) true else (friendOnline ?: false)
}
