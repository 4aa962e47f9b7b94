// Stand-in for the app's backend (see StubServer.kt): conversations and messages. Each user has a timeline:
// every event for them (2 a message from someone else, 103 their own message, 4 a group's system message,
// 102 the peer's read position, 104 their own read position, 107 a change to one of their conversations) gets
// the next seq, goes to their open sockets and stays for user/sync. Per user and conversation it keeps pin, mute,
// hidden (deleted), the clear point and the read position, from which the list's unread counts come. A message can
// be recalled (status 4 from then on) and pinned in its conversation (the list's pinned_messages); a reply carries
// its quoted message's snapshot. A group's conversation (type 1) is made with the group and follows its members
// (Groups.kt).
package com.example.ppim.stubserver

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant

internal class Message(
    val id: Long,
    val convId: Int,
    val convType: Int,
    val senderId: Int,
    val receiverId: Int,
    val clientMsgId: String?,
    val msgType: Int,
    val content: JsonElement,
    val quotedMsgId: String?,
    val createdAt: Long,
    val mentions: List<Int>? = null,
) {
    var recalled = false
    var pinnedAt: Long? = null
    var pinnedBy: Int? = null
}

internal class MemberState {
    var pinnedAt: Long? = null
    var muted = false
    var hidden = false
    var clearedBefore = 0L
    var lastRead = 0L
}

internal class Conversation(val id: Int, val type: Int, val members: MutableList<Int>, val createdAt: Long, val groupId: Int? = null) {
    val messages = ArrayList<Message>()
    private val states = HashMap<Int, MemberState>()

    fun state(userId: Int): MemberState = states.getOrPut(userId) { MemberState() }

    fun visible(userId: Int): List<Message> = messages.filter { it.id > state(userId).clearedBefore }

    fun lastActivity(userId: Int): Long = visible(userId).lastOrNull()?.createdAt ?: createdAt
}

private class TimelineEntry(val seq: Long, val type: Int, val createdAt: Long, val data: JsonObject)

internal class Chat(private val server: StubServer) {
    internal val conversations = LinkedHashMap<Int, Conversation>()
    private val timelines = HashMap<Int, MutableList<TimelineEntry>>()
    private val acked = HashMap<Int, Long>()
    private var nextConvId = 1
    private var lastMessageId = 0L

    fun register(routes: MutableMap<String, Route>) {
        routes.user("GET user/sync", ::sync)
        routes.user("GET conversations") { c ->
            val limit = (c.queryInt("msg_limit") ?: 0).coerceIn(0, 100)
            conversations.values
                .filter { c.me.id in it.members && !it.state(c.me.id).hidden }
                .sortedWith(
                    compareByDescending<Conversation> { it.state(c.me.id).pinnedAt ?: 0L }.thenByDescending { it.lastActivity(c.me.id) }
                )
                .map { conversationJson(it, c.me.id, limit) }
        }
        routes.user("GET conversations/messages", ::history)
        routes.user("POST conversations/start_conv") { c ->
            c.int("group_id")?.let { groupId ->
                val conv = conversations.values.firstOrNull { it.groupId == groupId && c.me.id in it.members } ?: throw ApiError(100004, "群组不存在")
                conv.state(c.me.id).hidden = false
                return@user conversationJson(conv, c.me.id, 0)
            }
            val peerId = c.int("peer_id") ?: throw ApiError(100001, "缺少参数 peer_id")
            if (peerId == c.me.id || server.accounts.find(peerId) == null) throw ApiError(100004, "用户不存在")
            // The peer sees a new conversation once its first message arrives.
            val conv = privateConversation(c.me.id, peerId)
                ?: newConversation(listOf(c.me.id, peerId)).also { it.state(peerId).hidden = true }
            conv.state(c.me.id).hidden = false
            conversationJson(conv, c.me.id, 0)
        }
        routes.user("GET conversations/conv_info") { c ->
            val conv = c.queryInt("user_id")?.let { privateConversation(c.me.id, it) } ?: throw ApiError(100004, "会话不存在")
            conversationJson(conv, c.me.id, 0)
        }
        routes.user("POST conversations/pin") { c ->
            val conv = memberConversation(c.me.id, c.int("conv_id"))
            val st = conv.state(c.me.id)
            st.pinnedAt = if (c.bool("pinned") == true) System.currentTimeMillis() else null
            changed(c.me.id, conv, "is_pinned" to (st.pinnedAt != null), "pinned_at" to st.pinnedAt)
        }
        routes.user("POST conversations/mute") { c ->
            val conv = memberConversation(c.me.id, c.int("conv_id"))
            conv.state(c.me.id).muted = c.bool("muted") == true
            changed(c.me.id, conv, "is_muted" to conv.state(c.me.id).muted)
        }
        routes.user("POST conversations/delete") { c ->
            val conv = memberConversation(c.me.id, c.int("conv_id"))
            val st = conv.state(c.me.id)
            st.hidden = true
            st.lastRead = maxOf(st.lastRead, conv.messages.lastOrNull()?.id ?: 0L)
            changed(c.me.id, conv, "is_hidden" to true)
        }
        routes.user("POST conversations/messages/clear") { c ->
            val conv = memberConversation(c.me.id, c.int("conv_id"))
            val st = conv.state(c.me.id)
            val last = conv.messages.lastOrNull()?.id ?: 0L
            if (last > st.clearedBefore) {
                st.clearedBefore = last
                st.lastRead = maxOf(st.lastRead, last)
                changed(c.me.id, conv, "cleared_before_msg_id" to last.toString())
            } else {
                obj("conv_id" to conv.id, "cleared_before_msg_id" to st.clearedBefore.takeIf { it > 0 }?.toString())
            }
        }
        routes.user("POST conversations/messages/recall") { c ->
            val conv = memberConversation(c.me.id, c.int("conv_id"))
            val m = message(c, conv)
            // As the chat's menu offers it: one's own message, or in a group any message to its owner and admins.
            if (m.senderId != c.me.id && (conv.groupId?.let(server.groups::group)?.role(c.me.id) ?: 0) < 1) throw ApiError(403001, "只能撤回自己的消息")
            m.recalled = true
            m.pinnedAt = null
            // The members' devices get the message again, recalled (status 4), as the app reads a message.
            conv.members.forEach { publish(it, if (it == m.senderId) 103 else 2, messageJson(m)) }
            null
        }
        routes.user("POST conversations/messages/pin") { c ->
            val m = message(c, memberConversation(c.me.id, c.int("conv_id")))
            m.pinnedAt = if (c.bool("pinned") == true) System.currentTimeMillis() else null
            m.pinnedBy = c.me.id.takeIf { m.pinnedAt != null }
            null
        }
        routes.user("POST messages/forward", ::forward)
        routes.user("GET presence/friends") { c ->
            server.accounts.friendsOf(c.me.id).map { id ->
                obj("id" to id, "online" to server.sockets.online(id), "last_seen" to server.sockets.lastSeen(id)?.let { Instant.ofEpochMilli(it).toString() })
            }
        }
    }

    /** A send frame (type 1) on [conn]: answered with its receipt (3), then delivered to every member's timeline. */
    fun receiveMessage(conn: Conn, frame: JsonObject) {
        val clientMsgId = frame.str("client_msg_id")
        val receipt = try {
            if (clientMsgId.isNullOrBlank()) throw ApiError(100001, "缺少 client_msg_id")
            val conv = memberConversation(conn.userId, frame.get("conv_id")?.asInt)
            val msgType = frame.get("msg_type")?.takeUnless { it.isJsonNull }?.asInt ?: throw ApiError(100001, "缺少 msg_type")
            val content = frame.get("content")?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError(100001, "消息内容为空")
            if (msgType == 0 && content.str("text").isNullOrBlank()) throw ApiError(100001, "消息内容为空")
            conv.groupId?.let { server.groups.refusal(it, conn.userId) }?.let { throw ApiError(403001, it) }
            // A resend of a message already taken (its receipt was lost) gets the same receipt, and no second copy.
            val existing = conv.messages.firstOrNull { it.senderId == conn.userId && it.clientMsgId == clientMsgId }
            val message = existing ?: newMessage(conv, conn.userId, clientMsgId, msgType, content, frame.str("quoted_msg_id"), mentions(conv, content))
            server.sockets.send(conn, receipt(obj("code" to 0, "client_msg_id" to clientMsgId, "msg_id" to message.id.toString(), "conv_id" to conv.id, "created_at" to message.createdAt)))
            if (existing == null) deliver(conv, message)
            return
        } catch (e: ApiError) {
            obj("code" to e.code, "client_msg_id" to clientMsgId, "msg" to e.message)
        } catch (e: RuntimeException) {
            obj("code" to 100001, "client_msg_id" to clientMsgId, "msg" to "消息格式错误")
        }
        server.sockets.send(conn, receipt(receipt))
    }

    /** A read report (101): the reader's position moves on; their devices get 104, the other members 102. */
    fun readReport(userId: Int, frame: JsonObject) {
        val conv = runCatching { memberConversation(userId, frame.get("conv_id")?.asInt) }.getOrNull() ?: return
        val readId = frame.str("last_read_msg_id")?.toLongOrNull() ?: return
        val st = conv.state(userId)
        if (readId > st.lastRead) {
            st.lastRead = readId
            conv.members.filter { it != userId }.forEach {
                publish(it, 102, obj("conv_id" to conv.id, "last_read_msg_id" to readId.toString()))
            }
        }
        publish(userId, 104, obj("conv_id" to conv.id, "last_read_msg_id" to st.lastRead.toString()))
    }

    /** A message the server writes itself (a call's record) from [senderId] into the private conversation with [peerId]. */
    fun post(senderId: Int, peerId: Int, msgType: Int, content: JsonObject) {
        val conv = privateConversation(senderId, peerId) ?: newConversation(listOf(senderId, peerId))
        deliver(conv, newMessage(conv, senderId, null, msgType, content, null))
    }

    /** A protocol ack (-10): the highest timeline seq this user's device confirmed. */
    fun ack(userId: Int, seq: Long) {
        acked[userId] = maxOf(acked[userId] ?: 0L, seq)
    }

    private fun sync(c: Call): Any {
        val lastSeq = c.query("last_seq")?.toLongOrNull() ?: throw ApiError(100001, "缺少参数 last_seq")
        val limit = (c.queryInt("limit") ?: 50).coerceIn(1, 200)
        val timeline = timelines[c.me.id].orEmpty()
        val max = timeline.size.toLong()
        // A position past the end was never handed out here: the client holds data this server doesn't.
        val lost = lastSeq > max
        val items = if (lost) emptyList() else timeline.drop(lastSeq.toInt()).take(limit)
        return obj(
            "items" to items.map { obj("seq" to it.seq, "type" to it.type, "created_at" to it.createdAt, "data" to it.data) },
            "current_max_seq" to max, "has_more" to (!lost && lastSeq + items.size < max),
            "last_acked_seq" to (acked[c.me.id] ?: 0L), "data_lost" to lost,
        )
    }

    private fun history(c: Call): Any {
        val conv = memberConversation(c.me.id, c.queryInt("conv_id"))
        val limit = (c.queryInt("limit") ?: 30).coerceIn(1, 100)
        val before = c.query("before_id")?.toLongOrNull()
        val older = conv.visible(c.me.id).filter { before == null || it.id < before }
        val page = older.takeLast(limit).reversed()
        val hasMore = older.size > limit
        return obj(
            "items" to page.map(::messageJson), "has_more" to hasMore,
            "next_cursor" to if (hasMore) page.last().id.toString() else null,
        )
    }

    private fun forward(c: Call): Any {
        val ids = c.body.getAsJsonArray("msg_ids")?.map { it.asString.toLongOrNull() }?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(100001, "缺少参数 msg_ids")
        val sources = ids.map { id ->
            conversations.values.firstNotNullOfOrNull { conv ->
                conv.messages.firstOrNull { it.id == id }?.takeIf { c.me.id in conv.members && it.id > conv.state(c.me.id).clearedBefore }
            } ?: throw ApiError(100001, "消息不存在")
        }
        val targets = c.body.getAsJsonArray("to_conv_ids")?.map { memberConversation(c.me.id, it.asInt) }?.takeIf { it.isNotEmpty() }
            ?: throw ApiError(100001, "缺少参数 to_conv_ids")
        targets.forEach { conv ->
            sources.forEach { deliver(conv, newMessage(conv, c.me.id, null, it.msgType, it.content.deepCopy(), null)) }
        }
        return obj("count" to targets.size * sources.size)
    }

    private fun newMessage(conv: Conversation, senderId: Int, clientMsgId: String?, msgType: Int, content: JsonElement, quoted: String?, mentions: List<Int>? = null): Message {
        // Ids grow with time, so they stay unique across restarts of this server.
        lastMessageId = maxOf(lastMessageId + 1, System.currentTimeMillis() * 1000)
        val receiver = if (conv.type == 0) conv.members.first { it != senderId } else 0
        val message = Message(lastMessageId, conv.id, conv.type, senderId, receiver, clientMsgId, msgType, content, quoted, System.currentTimeMillis(), mentions)
        conv.messages += message
        return message
    }

    /** The members a group text mentions as the input writes them, `@name[id]` or `@name[all]`. */
    private fun mentions(conv: Conversation, content: JsonObject): List<Int>? {
        if (conv.groupId == null) return null
        val ids = MENTION.findAll(content.str("text").orEmpty()).map { it.groupValues[2] }.toList()
        return (if ("all" in ids) conv.members else conv.members.filter { it.toString() in ids }).takeIf { it.isNotEmpty() }
    }

    /**
     * A new message shows its conversation again to members who had deleted it. A member it mentions gets the mark
     * on their timeline first (107 has_mention_me), so a device that syncs later marks it too.
     */
    private fun deliver(conv: Conversation, message: Message, frameType: Int? = null) {
        message.mentions.orEmpty().filter { it != message.senderId }.forEach { changed(it, conv, "has_mention_me" to true) }
        val data = messageJson(message)
        conv.members.forEach { member ->
            conv.state(member).hidden = false
            publish(member, frameType ?: if (member == message.senderId) 103 else 2, data)
        }
        if (message.senderId in conv.members) conv.state(message.senderId).lastRead = message.id
    }

    fun publish(userId: Int, type: Int, data: JsonObject) {
        val timeline = timelines.getOrPut(userId) { ArrayList() }
        val entry = TimelineEntry(timeline.size + 1L, type, System.currentTimeMillis(), data)
        timeline += entry
        server.sockets.sendToUser(userId, obj("type" to type, "seq" to entry.seq, "data" to data))
    }

    /** Tells the user's devices (107) of a change to their view of [conv]; returns the change. */
    private fun changed(userId: Int, conv: Conversation, vararg fields: Pair<String, Any?>): JsonObject {
        val data = obj("id" to conv.id, "conv_id" to conv.id, *fields)
        publish(userId, 107, data)
        return data
    }

    private fun receipt(data: JsonObject) = obj("type" to 3, "data" to data)

    /** The body's msg_id in [conv], as the caller sees it. */
    private fun message(c: Call, conv: Conversation): Message =
        conv.visible(c.me.id).firstOrNull { it.id.toString() == c.str("msg_id") } ?: throw ApiError(100004, "消息不存在")

    internal fun memberConversation(userId: Int, convId: Int?): Conversation =
        convId?.let(conversations::get)?.takeIf { userId in it.members } ?: throw ApiError(100004, "会话不存在")

    private fun privateConversation(a: Int, b: Int) =
        conversations.values.firstOrNull { it.type == 0 && a in it.members && b in it.members }

    private fun newConversation(members: List<Int>, type: Int = 0, groupId: Int? = null) =
        Conversation(nextConvId++, type, members.toMutableList(), System.currentTimeMillis(), groupId).also { conversations[it.id] = it }

    /** A new group's conversation (type 1, as the app reads a group's), with its first members. */
    fun groupConversation(groupId: Int, members: List<Int>) = newConversation(members, 1, groupId)

    fun groupConversationOf(groupId: Int) = conversations.values.firstOrNull { it.groupId == groupId }

    /** A member joins: without the group's allow_read_msg_history they see only what comes after. */
    fun addMember(conv: Conversation, userId: Int, seesHistory: Boolean) {
        if (userId in conv.members) return
        conv.members += userId
        val st = conv.state(userId)
        st.clearedBefore = if (seesHistory) 0L else conv.messages.lastOrNull()?.id ?: 0L
        st.lastRead = st.clearedBefore
    }

    /** A group's system message (type 4, msg_type 6) on what happened, for every member, sent by no one (0). */
    fun systemMessage(conv: Conversation, text: String) =
        deliver(conv, newMessage(conv, 0, null, 6, obj("content" to text), null), frameType = 4)

    /** The name and avatar the user sees for [conv]: the group's, or the peer's. */
    internal fun title(conv: Conversation, userId: Int): Pair<String, String?> {
        conv.groupId?.let { id -> return server.groups.group(id).let { it?.name.orEmpty() to it?.avatarKey } }
        val peer = conv.members.firstOrNull { it != userId }?.let(server.accounts::find)
        return peer?.nickname.orEmpty() to peer?.avatarKey
    }

    /** The sender's card name in a group, else their nickname. */
    private fun senderName(m: Message): String? =
        conversations[m.convId]?.groupId?.let { server.groups.group(it)?.members?.get(m.senderId)?.cardName }
            ?: server.accounts.find(m.senderId)?.nickname

    private fun conversationJson(conv: Conversation, userId: Int, msgLimit: Int): JsonObject {
        val st = conv.state(userId)
        val peerId = conv.members.firstOrNull { it != userId }.takeIf { conv.groupId == null }
        val (name, avatarKey) = title(conv, userId)
        val visible = conv.visible(userId)
        val last = visible.lastOrNull()
        return obj(
            "id" to conv.id, "conv_type" to conv.type, "name" to name, "peer_id" to peerId, "group_id" to conv.groupId,
            "last_msg_preview" to last?.let(::preview), "last_msg_time" to last?.createdAt,
            "last_msg_id" to last?.id?.toString(), "last_msg_sender_id" to last?.senderId,
            "last_msg_sender_name" to last?.let(::senderName), "last_msg_type" to last?.msgType,
            "unread_count" to visible.count { it.senderId != userId && it.id > st.lastRead },
            "is_pinned" to (st.pinnedAt != null), "pinned_at" to st.pinnedAt,
            "online" to (peerId != null && server.sockets.online(peerId)), "is_hidden" to st.hidden,
            "avatar_storage_key" to avatarKey, "last_read_msg_id" to st.lastRead.takeIf { it > 0 }?.toString(),
            "friend_last_read_msg_id" to peerId?.let { conv.state(it).lastRead }?.takeIf { it > 0 }?.toString(),
            "is_muted" to st.muted, "cleared_before_msg_id" to st.clearedBefore.takeIf { it > 0 }?.toString(),
            "pinned_messages" to visible.filter { it.pinnedAt != null && !it.recalled }.sortedByDescending { it.pinnedAt }.map(::messageJson),
            "recent_messages" to visible.takeLast(msgLimit).reversed().map(::messageJson),
        )
    }

    internal fun messageJson(m: Message): JsonObject {
        val sender = server.accounts.find(m.senderId)
        val groupId = conversations[m.convId]?.groupId
        // A private message its receiver has read is status 3 (read), as the app's message detail reads it.
        val read = m.convType == 0 && (conversations[m.convId]?.state(m.receiverId)?.lastRead ?: 0L) >= m.id
        return obj(
            "id" to m.id.toString(), "conv_type" to m.convType, "conv_id" to m.convId, "group_id" to groupId, "sender_id" to m.senderId,
            "receiver_id" to m.receiverId, "client_msg_id" to m.clientMsgId, "msg_type" to m.msgType, "content" to m.content,
            "mention_uids" to m.mentions, "quoted_msg_id" to m.quotedMsgId, "quoted_snapshot" to quotedSnapshot(m),
            "status" to if (m.recalled) 4 else if (read) 3 else 0, "created_at" to m.createdAt, "pinned_at" to m.pinnedAt, "pinned_by" to m.pinnedBy,
            // A call's preview as the app words it (the app words the other types itself).
            "msg_preview" to preview(m).takeIf { m.msgType == 4 },
            "sender_info" to obj(
                "user_id" to m.senderId, "nickname" to if (m.senderId == 0) "" else sender?.nickname, "avatar_storage_key" to sender?.avatarKey,
                "card_name" to groupId?.let { server.groups.group(it)?.members?.get(m.senderId)?.cardName },
            ),
        )
    }

    /** The quoted message as a reply shows it: the fields the app's ChatViewModel.buildLocalQuotedSnapshot writes. */
    private fun quotedSnapshot(m: Message): JsonObject? {
        val q = conversations[m.convId]?.messages?.firstOrNull { it.id.toString() == m.quotedMsgId } ?: return null
        val content = q.content.takeIf { it.isJsonObject }?.asJsonObject
        val items = content?.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.takeIf { i -> i.isJsonObject }?.asJsonObject }
        val types = items.orEmpty().map { it.str("type") }
        val sender = server.accounts.find(q.senderId)
        val text = when (q.msgType) {
            0 -> content?.str("text")?.replace(MENTION) { "@" + it.groupValues[1] }
            1, 2 -> content?.str("caption")
            5 -> content?.str("nickname")
            else -> content?.str("text")
        }
        val first = items?.firstOrNull()
        return obj(
            "msg_id" to q.id.toString(), "sender_id" to q.senderId, "sender_name" to sender?.nickname.orEmpty(),
            "sender_avatar_storage_key" to sender?.avatarKey, "msg_type" to q.msgType, "recalled" to q.recalled,
            "content_text" to text?.takeIf { it.isNotEmpty() }?.take(100),
            "thumbnail_key" to when (q.msgType) {
                1 -> if (first?.str("type") == "video") first.str("cover_storage_key") else first?.str("thumbnail_key") ?: first?.str("storage_key")
                5 -> content?.str("avatar_storage_key")
                else -> null
            },
            "content_prefix" to if (q.msgType != 1) null else if ("video" in types) (if ("image" in types) "[图片/视频]" else "[视频]") else "[图片]",
        )
    }

    /** The list's one-line preview of a message, by its type (a recalled one's as the app words it). */
    private fun preview(m: Message): String {
        if (m.recalled) return "[消息已撤回]"
        val content = m.content.takeIf { it.isJsonObject }?.asJsonObject
        // A media group's items read as the app's MessageContentHelper.mediaPrefix reads them; a file comes as one too.
        val types = content?.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.map { (it as? JsonObject)?.str("type") }.orEmpty()
        return when (m.msgType) {
            0 -> content?.str("text").orEmpty().replace(MENTION) { "@" + it.groupValues[1] }
            1 -> if ("file" in types) "[文件]" else if ("video" in types) (if ("image" in types) "[图片/视频]" else "[视频]") else "[图片]"
            2 -> "[文件]"
            3 -> "[语音消息]"
            4 -> if (content?.get("call_type")?.asInt == 0) "[语音通话]" else "[视频通话]"
            5 -> "[名片]"
            6 -> content?.str("title") ?: content?.str("content") ?: "[消息]"
            else -> "[消息]"
        }
    }

    private companion object {
        /** A mention as the chat input writes it into the text (the app's MentionHelper reads the same). */
        val MENTION = Regex("""(?:(?<=\s)|^)@([^@\[\]]+?)\[(\d+|all)\](?=\s|$)""")
    }
}
