/*
 * Turns a system card's content JSON into a per-account notice event that carries a deduplication
 * key. The factory reads the title, content, announcement_id, level and image keys through a
 * helper that treats missing, JSON-null and empty strings alike as absent. It returns null when
 * neither the title nor the body has text.
 */
package com.example.ppim.data.local

import com.google.gson.JsonObject

/**
 * 系统通知事件：由系统卡片消息触发（按账户，绑定 ownerUserId/Epoch 防串号）。
 *
 * [dedupKey] 优先取 announcement_id，没有则用消息 id；同一公告只展示一次。
 */
data class SystemNoticeEvent(
    val ownerUserId: Int,
    val ownerEpoch: Long,
    val dedupKey: String,
    val title: String,
    val content: String,
    val level: Int,
    val imageKey: String?,
    val imageThumbnailKey: String?
) {
    companion object {
        private fun com.google.gson.JsonObject.optString(key: String): String? {
            val el = get(key)
            // Missing, JSON-null and empty values all come back as null, so callers only ever
            // handle one absent case.
            return if (el == null || el.isJsonNull) null else el.asString?.takeIf { it.isNotEmpty() }
        }

        /**
         * 由系统卡片 content JSON 构造通知事件。
         * - 标题和正文均为空时返回 null（无可展示内容）。
         */
        fun fromContent(
            contentObj: com.google.gson.JsonObject,
            messageId: String,
            ownerUserId: Int,
            ownerEpoch: Long
        ): SystemNoticeEvent? {
            val title = contentObj.optString("title").orEmpty()
            val body = contentObj.optString("content").orEmpty()
            // A card with only a title, or with only a body, still produces an event; the other
            // field becomes an empty string.
            if (title.isEmpty() && body.isEmpty()) return null
            val annId = contentObj.get("announcement_id")?.takeIf { !it.isJsonNull }?.asLong
            // An announcement_id of 42 gives the key "ann:42", so the same announcement in
            // different messages collapses to one key; without one, message "m1" gives "msg:m1".
            val dedupKey = if (annId != null) "ann:$annId" else "msg:$messageId"
            // The level defaults to 0 when it is missing or null.
            val level = contentObj.get("level")?.takeIf { !it.isJsonNull }?.asInt ?: 0
            return SystemNoticeEvent(
                ownerUserId = ownerUserId,
                ownerEpoch = ownerEpoch,
                dedupKey = dedupKey,
                title = title,
                content = body,
                level = level,
                imageKey = contentObj.optString("image_key"),
                imageThumbnailKey = contentObj.optString("image_thumbnail_key")
            )
        }
    }
}
