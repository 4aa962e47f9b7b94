// Stand-in for the app's backend (see StubServer.kt): the message search of the conversations tab. Text
// messages matching a keyword, across the user's conversations (one group per conversation, led by its latest
// match) or inside one, from the conversations Chat.kt holds.
package com.example.ppim.stubserver

import com.google.gson.JsonObject

internal class MessageSearch(private val server: StubServer) {
    fun register(routes: MutableMap<String, Route>) {
        routes.user("GET conversations/messages/search", ::search)
    }

    /**
     * Messages matching the keyword (and msg_types), older than before_id. With conv_id: that conversation's
     * matches, newest first, paged like its history. Without: one group per conversation with a match, the
     * conversation of the newest match first.
     */
    private fun search(c: Call): Any {
        val keyword = c.query("keyword")?.trim().orEmpty()
        val types = c.query("msg_types")?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
        val before = c.query("before_id")?.toLongOrNull()
        val limit = (c.queryInt("limit") ?: 20).coerceIn(1, 100)
        fun matches(m: Message) = (types == null || m.msgType in types) && (before == null || m.id < before) &&
            (keyword.isEmpty() || text(m).contains(keyword, ignoreCase = true))
        val convId = c.queryInt("conv_id")
        if (convId != null) {
            val hits = server.chat.memberConversation(c.me.id, convId).visible(c.me.id).filter(::matches)
            val page = hits.takeLast(limit).reversed()
            val hasMore = hits.size > limit
            return obj(
                "items" to page.map(server.chat::messageJson), "has_more" to hasMore,
                "next_cursor" to if (hasMore) page.last().id.toString() else null,
            )
        }
        if (keyword.isEmpty()) throw ApiError(100001, "缺少参数 keyword")
        val groups = server.chat.conversations.values
            .filter { c.me.id in it.members && !it.state(c.me.id).hidden }
            .mapNotNull { conv -> conv.visible(c.me.id).filter(::matches).takeIf { it.isNotEmpty() }?.let { conv to it } }
            .sortedByDescending { (_, hits) -> hits.last().id }
        return obj(
            "conversations" to groups.take(limit).map { (conv, hits) -> groupJson(conv, c.me.id, hits) },
            "has_more" to (groups.size > limit),
        )
    }

    private fun groupJson(conv: Conversation, userId: Int, hits: List<Message>): JsonObject {
        val (name, avatarKey) = server.chat.title(conv, userId)
        val latest = hits.last()
        return obj(
            "conv_id" to conv.id, "conv_type" to conv.type, "name" to name,
            "avatar_storage_key" to avatarKey, "match_count" to hits.size,
            "latest_message" to obj(
                "id" to latest.id.toString(), "sender_id" to latest.senderId,
                "sender_name" to server.accounts.find(latest.senderId)?.nickname, "msg_type" to latest.msgType,
                "content_text" to text(latest), "created_at" to latest.createdAt,
            ),
        )
    }

    private fun text(m: Message): String = m.content.takeIf { it.isJsonObject }?.asJsonObject?.str("text").orEmpty()
}
