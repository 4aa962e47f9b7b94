// Stand-in for the app's backend (see StubServer.kt): what the messaging screens call beyond the core chat —
// favorites (a copy of a message's content and origin, kept per user) and reports
// (kept, never acted on).
package com.example.ppim.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject

private class Favorite(
    val id: Long, val sourceType: Int, val contentType: Int, val snapshot: JsonElement,
    val origin: JsonObject, val summary: String, val createdAt: Long,
)

internal class Messaging(private val server: StubServer) {
    private val favorites = HashMap<Int, MutableList<Favorite>>()
    private val reports = ArrayList<JsonObject>()
    private var lastFavoriteId = 0L

    fun register(routes: MutableMap<String, Route>) {
        routes.user("POST favorites/add", ::addFavorite)
        routes.user("GET favorites/list") { c ->
            val mine = favorites[c.me.id].orEmpty().asReversed()
            val before = c.query("before_id")?.toLongOrNull()
            val keyword = c.query("keyword")?.takeIf { it.isNotBlank() }
            val category = c.query("category")?.takeIf { it.isNotBlank() }
            val matching = mine.filter { f ->
                (before == null || f.id < before) &&
                    (keyword == null || f.summary.contains(keyword, ignoreCase = true)) &&
                    (category == null || category(f.contentType) == category)
            }
            val limit = (c.queryInt("limit") ?: 20).coerceIn(1, 50)
            val page = matching.take(limit)
            obj("list" to page.map(::listJson), "next_before_id" to if (matching.size > limit) page.last().id.toString() else null)
        }
        routes.user("GET favorites/detail") { c ->
            val f = find(c.me.id, c.query("id"))
            listJson(f).apply { add("snapshot", f.snapshot.deepCopy()) }
        }
        routes.user("POST favorites/remove") { c ->
            val f = find(c.me.id, c.str("id"))
            favorites.getValue(c.me.id).remove(f)
            obj("removed" to true)
        }
        routes.user("POST report/submit") { c ->
            val type = c.int("report_type")?.takeIf { it in 1..5 } ?: throw ApiError(100001, "举报类型无效")
            val target = c.str("target_id")?.toLongOrNull()?.takeIf { it > 0 } ?: throw ApiError(100001, "举报对象无效")
            val reason = c.int("reason") ?: throw ApiError(100001, "缺少参数 reason")
            if (reports.any { it["reporter"].asInt == c.me.id && it["report_type"].asInt == type && it["target_id"].asLong == target }) {
                throw ApiError(100005, "已举报过，请等待处理")
            }
            reports += obj("reporter" to c.me.id, "report_type" to type, "target_id" to target, "reason" to reason, "description" to c.str("description"))
            null
        }
    }

    /** Messages of one conversation whose text matches the keyword and whose type is in msg_types, newest first. */
    /** Favors a message the user can see; favoring it again returns the same entry with is_new false. */
    private fun addFavorite(c: Call): Any {
        val sourceId = c.need("source_id").toLongOrNull() ?: throw ApiError(100001, "消息不存在")
        favorites[c.me.id]?.firstOrNull { it.origin["msg_id"].asLong == sourceId }?.let {
            return obj("favorite" to listJson(it), "is_new" to false)
        }
        val conv = server.chat.conversations.values.firstOrNull { c.me.id in it.members && it.visible(c.me.id).any { m -> m.id == sourceId } }
            ?: throw ApiError(100001, "消息不存在")
        val m = conv.messages.first { it.id == sourceId }
        val sender = server.accounts.find(m.senderId)
        val origin = obj(
            "msg_id" to m.id, "source_name" to null, "from_user_id" to m.senderId.toString(), "from_name" to sender?.nickname.orEmpty(),
            "from_avatar_key" to sender?.avatarKey, "conv_type" to conv.type, "conv_id" to conv.id.toString(), "origin_at" to m.createdAt,
        )
        lastFavoriteId = maxOf(lastFavoriteId + 1, System.currentTimeMillis() * 1000)
        val f = Favorite(lastFavoriteId, c.int("source_type") ?: 1, m.msgType, m.content.deepCopy(), origin, text(m.content), System.currentTimeMillis())
        favorites.getOrPut(c.me.id) { ArrayList() } += f
        return obj("favorite" to listJson(f), "is_new" to true)
    }

    private fun find(userId: Int, id: String?): Favorite =
        favorites[userId]?.firstOrNull { it.id.toString() == id } ?: throw ApiError(100004, "收藏不存在")

    private fun listJson(f: Favorite) = obj(
        "id" to f.id.toString(), "source_type" to f.sourceType, "content_type" to f.contentType,
        "preview" to obj("summary" to f.summary.ifBlank { "[${category(f.contentType)}]" }), "origin_meta" to f.origin.deepCopy(),
        "created_at" to f.createdAt,
    )

    private fun category(contentType: Int) = when (contentType) {
        0 -> "text"
        1 -> "media"
        2 -> "file"
        else -> "other"
    }

    private fun text(content: JsonElement): String {
        val o = content.takeIf { it.isJsonObject }?.asJsonObject ?: return ""
        return listOf("text", "caption", "nickname", "title", "body").mapNotNull { o.str(it) }.joinToString(" ") +
            (o.getAsJsonArray("items")?.mapNotNull { it.asJsonObject.str("name") }?.joinToString(" ", prefix = " ") ?: "")
    }
}
