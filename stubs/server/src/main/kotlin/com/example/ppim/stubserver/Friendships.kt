// Stand-in for the app's backend (see StubServer.kt): friends and profiles. User search (account, phone or id),
// other users' profiles (with their latest posts), the own profile's edits and avatar, share-code scans, friend
// requests (status 0 pending, 1 accepted, 2 rejected: the receiver hears of a request (201), both sides of its
// outcome (202)), remarks, deleting, blocking and the friendship check.
package com.example.ppim.stubserver

import com.google.gson.JsonObject

private class FriendRequest(val id: Int, val senderId: Int, val receiverId: Int, var message: String?, val createdAt: Long) {
    var status = 0
    var updatedAt = createdAt
}

internal class Friendships(private val server: StubServer) {
    private val requests = ArrayList<FriendRequest>()
    /** owner to (friend to remark). */
    private val remarks = HashMap<Int, HashMap<Int, String>>()
    internal val blocks = HashMap<Int, MutableSet<Int>>()
    private val since = HashMap<Pair<Int, Int>, Long>()
    private var nextRequestId = 1

    private val friends get() = server.accounts.friends

    fun register(routes: MutableMap<String, Route>) {
        routes.user("POST user/search") { c ->
            val keyword = c.need("keyword").trim()
            val user = server.accounts.all().firstOrNull { it.username.equals(keyword, true) || it.phone == keyword || it.id.toString() == keyword }
                ?: throw ApiError(200012, "用户不存在")
            card(c.me.id, user)
        }
        routes.user("GET user/profile") { c ->
            val id = c.queryInt("user_id") ?: throw ApiError(100001, "缺少参数 user_id")
            val user = server.accounts.find(id)?.takeIf { id in friends[c.me.id].orEmpty() } ?: throw ApiError(200012, "用户资料不可用")
            card(c.me.id, user).apply {
                addProperty("remark", remarks[c.me.id]?.get(id))
                addProperty("online", server.sockets.online(id))
                addProperty("birthday", user.birthday)
                addProperty("created_at", since[c.me.id to id])
                add("recent_dynamic_posts", json(server.posts.recent(id, c.me.id)))
            }
        }
        routes.user("POST user/profile") { c ->
            c.str("nickname")?.takeIf { it.isNotBlank() }?.let { c.me.nickname = it }
            if (c.body.has("sex")) c.me.sex = c.int("sex")
            if (c.body.has("description")) c.me.description = c.str("description")
            if (c.body.has("birthday")) c.me.birthday = c.str("birthday")
            c.msg = "资料已保存"
            null
        }
        routes.user("POST user/avatar") { c ->
            c.me.avatarKey = server.files.storageKey(c.int("file_id") ?: -1, c.me.id) ?: throw ApiError(100004, "文件不存在")
            obj("msg" to "头像已更新")
        }
        routes.user("POST user/scan_qrcode") { c ->
            val user = server.accounts.all().firstOrNull { it.shareCode == c.need("share_code") } ?: throw ApiError(1, "二维码已过期")
            if (user.id == c.me.id) throw ApiError(2, "这是你自己的二维码")
            card(c.me.id, user)
        }
        routes.user("POST friendship/check") { c -> card(c.me.id, server.accounts.find(c.int("user_id") ?: -1) ?: throw ApiError(100004, "用户不存在")) }
        routes.user("POST friendship/request") { c ->
            val to = c.int("user_id")?.let(server.accounts::find) ?: throw ApiError(100004, "用户不存在")
            if (to.id == c.me.id || to.id in friends[c.me.id].orEmpty()) throw ApiError(300001, "不能添加该用户")
            if (c.me.id in blocks[to.id].orEmpty()) throw ApiError(300002, "对方拒绝了你的申请")
            // Asking again renews the pending request.
            val request = requests.firstOrNull { it.status == 0 && it.senderId == c.me.id && it.receiverId == to.id }
                ?.apply { message = c.str("message"); updatedAt = System.currentTimeMillis() }
                ?: FriendRequest(nextRequestId++, c.me.id, to.id, c.str("message"), System.currentTimeMillis()).also { requests += it }
            server.chat.publish(to.id, 201, requestJson(request, c.me.id).apply { addProperty("from_nickname", c.me.nickname) })
            c.msg = "好友申请已发送"
            null
        }
        routes.user("GET friendship/requests/list") { c ->
            val limit = c.queryInt("limit") ?: 50
            fun page(mine: (FriendRequest) -> Boolean, before: Int?): Pair<List<FriendRequest>, Boolean> {
                val all = requests.filter(mine).filter { before == null || it.id < before }.sortedByDescending { it.id }
                return all.take(limit) to (all.size > limit)
            }
            val (sent, sentMore) = page({ it.senderId == c.me.id }, c.queryInt("sent_before_id"))
            val (received, receivedMore) = page({ it.receiverId == c.me.id }, c.queryInt("received_before_id"))
            obj(
                "sent" to sent.map { requestJson(it, it.receiverId) }, "received" to received.map { requestJson(it, it.senderId) },
                "sent_has_more" to sentMore, "received_has_more" to receivedMore,
            )
        }
        routes.user("POST friendship/request/handle") { c ->
            val request = requests.firstOrNull { it.id == c.int("request_id") && it.receiverId == c.me.id && it.status == 0 }
                ?: throw ApiError(300003, "申请不存在或已处理")
            request.status = if (c.bool("agree") == true) 1 else 2
            request.updatedAt = System.currentTimeMillis()
            if (request.status == 1) {
                friends.getOrPut(request.senderId, ::HashSet) += request.receiverId
                friends.getOrPut(request.receiverId, ::HashSet) += request.senderId
                since[request.senderId to request.receiverId] = request.updatedAt
                since[request.receiverId to request.senderId] = request.updatedAt
            }
            // Both sides hear the outcome, each with the other as the peer.
            listOf(request.senderId to request.receiverId, request.receiverId to request.senderId).forEach { (to, peer) ->
                server.chat.publish(
                    to, 202,
                    obj(
                        "request_id" to request.id, "agree" to (request.status == 1), "sender_id" to request.senderId,
                        "receiver_id" to request.receiverId, "peer_id" to peer, "peer_nickname" to server.accounts.find(peer)?.nickname,
                    ),
                )
            }
            c.msg = if (request.status == 1) "已添加为好友" else "已拒绝该申请"
            null
        }
        routes.user("GET friendship/list") { c -> friends[c.me.id].orEmpty().mapNotNull(server.accounts::find).map { friendJson(c.me.id, it) } }
        routes.user("GET friendship/blocks") { c -> blocks[c.me.id].orEmpty().mapNotNull(server.accounts::find).map { friendJson(c.me.id, it) } }
        routes.user("POST friendship/remark_set") { c ->
            val id = friendOf(c, "friend_id")
            val remark = c.str("remark")?.takeIf { it.isNotBlank() }
            if (remark == null) remarks[c.me.id]?.remove(id) else remarks.getOrPut(c.me.id, ::HashMap)[id] = remark
            c.msg = "备注已保存"
            null
        }
        routes.user("POST friendship/delete") { c ->
            val id = c.int("user_id") ?: throw ApiError(100001, "缺少参数 user_id")
            friends[c.me.id]?.remove(id)
            friends[id]?.remove(c.me.id)
            blocks[c.me.id]?.remove(id)
            c.msg = "好友已删除"
            null
        }
        routes.user("POST friendship/block") { c ->
            val id = friendOf(c)
            friends[c.me.id]?.remove(id)
            blocks.getOrPut(c.me.id, ::HashSet) += id
            c.msg = "已加入黑名单"
            null
        }
        routes.user("POST friendship/unblock") { c ->
            val id = c.int("user_id") ?: throw ApiError(100001, "缺少参数 user_id")
            if (blocks[c.me.id]?.remove(id) != true) throw ApiError(300004, "该用户不在黑名单中")
            friends.getOrPut(c.me.id, ::HashSet) += id
            c.msg = "已移出黑名单"
            null
        }
    }

    private fun friendOf(c: Call, key: String = "user_id"): Int =
        c.int(key)?.takeIf { it in friends[c.me.id].orEmpty() } ?: throw ApiError(300005, "对方不是你的好友")

    /** Public card of [user] as [viewer] sees it, with the relationship fields (contract 2). */
    private fun card(viewer: Int, user: User) = obj(
        "id" to user.id, "username" to user.username, "nickname" to user.nickname, "avatar_storage_key" to user.avatarKey,
        "sex" to user.sex, "description" to user.description,
        "profile_contract_version" to 2, "is_self" to (user.id == viewer), "is_friend" to (user.id in friends[viewer].orEmpty()),
        "is_blocked" to (user.id in blocks[viewer].orEmpty()),
    )

    private fun friendJson(viewer: Int, user: User) = obj(
        "id" to user.id, "username" to user.username, "nickname" to user.nickname, "remark" to remarks[viewer]?.get(user.id),
        "online" to server.sockets.online(user.id), "avatar_storage_key" to user.avatarKey,
        "sex" to user.sex, "description" to user.description,
    )

    private fun requestJson(r: FriendRequest, peerId: Int): JsonObject {
        val peer = server.accounts.find(peerId)!!
        return obj(
            "id" to r.id, "sender_id" to r.senderId, "receiver_id" to r.receiverId, "message" to r.message, "status" to r.status,
            "created_at" to r.createdAt, "updated_at" to r.updatedAt,
            "peer" to obj(
                "id" to peer.id, "username" to peer.username, "nickname" to peer.nickname, "sex" to peer.sex,
                "description" to peer.description, "avatar_storage_key" to peer.avatarKey,
            ),
        )
    }
}
