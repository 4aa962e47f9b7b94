package com.example.ppim.util

/**
 * 通知通道与 tag 约定。convType 与推送载荷一致：0 私聊、1 群聊、2 系统会话。
 */
object NotificationConstants {
    fun isSystemConversation(convType: Int): Boolean = convType == 2

    /** System conversations post to the system channel, every other conversation to messages. */
    fun conversationChannelId(convType: Int): String =
        if (isSystemConversation(convType)) "ppim_system" else "ppim_message"

    /** One tag per conversation, so each conversation's notification replaces its own. */
    fun messageNotificationTag(convId: Int): String = "ppim_message_$convId"

    fun systemNotificationTag(notificationId: Long): String = "ppim_system_$notificationId"
}
