package com.example.ppim.data.remote.ws

import com.example.ppim.util.MessageContentHelper
import com.google.gson.JsonObject

/**
 * 会话元数据事件（107）里的未读字段。字段缺失或为 JSON null 时为 null，表示不改动该项。
 */
data class ConversationUnreadMetadataPatch(
    val unreadCount: Int?,
    val hasAtMe: Boolean?,
    val unreadAnchorMsgId: String?
)

/**
 * Null when the event carries neither unread_count nor has_mention_me, so the unread state is
 * left alone.
 */
fun conversationUnreadMetadataPatch(data: JsonObject): ConversationUnreadMetadataPatch? {
    val unreadCount = data.get("unread_count")?.takeUnless { it.isJsonNull }?.asInt
    val hasAtMe = data.get("has_mention_me")?.takeUnless { it.isJsonNull }?.asBoolean
    if (unreadCount == null && hasAtMe == null) return null
    val anchor = data.get("unread_anchor_msg_id")?.takeUnless { it.isJsonNull }?.asString
    return ConversationUnreadMetadataPatch(unreadCount, hasAtMe, anchor?.takeIf { it.isNotBlank() })
}

/**
 * True when the server counted unread up to an anchor older than the local last message: the
 * local list already holds messages the count did not see, so the patch can't be applied as is.
 */
fun requiresAuthoritativeUnreadSnapshot(
    localLastMsgId: String?,
    patch: ConversationUnreadMetadataPatch
): Boolean {
    val anchor = patch.unreadAnchorMsgId ?: return false
    if (localLastMsgId.isNullOrBlank()) return false
    return MessageContentHelper.compareSnowflakeIds(anchor, localLastMsgId) < 0
}
