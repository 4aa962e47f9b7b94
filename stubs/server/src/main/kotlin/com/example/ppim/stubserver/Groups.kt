// Stand-in for the app's backend (see StubServer.kt): groups. Members and their roles (2 owner, 1 admin, 0
// member), profile, the policy settings, mute-all and member mutes, card names, invitations (join_method 0)
// and join applications (join_method 1) with their answers, public search and notices with attachments. Each
// change reaches the members' timelines as the app handles it: 204 an invitation or application, 205 the
// group's settings changed, 206 you joined, 207 a member's card name, 209 a role, 210 a member left (you, when
// kicked, or everyone when the group is disbanded). Each group has its conversation in Chat, whose members follow
// the group's, with a system message when the group is made and when someone joins, leaves or is removed
// (unless show_service_message is off); its message readers come from the members' read positions there. A member's
// profile (member_profile) is open to the member, the owner and admins, friends, and else as allow_profile_view says.
package com.example.ppim.stubserver

import com.google.gson.JsonObject
import java.time.Instant

internal class GroupMember(val userId: Int, var role: Int, val joinedAt: Long) {
    var cardName: String? = null
    var muted = false
}

internal class Group(val id: Int, var name: String, val createdAt: Long) {
    var description: String? = null
    var avatarKey: String? = null
    var forbiddenSpeech = false
    /** The policy keys as the settings screen sends them. */
    val settings = JsonObject()
    val members = LinkedHashMap<Int, GroupMember>()
    val owner: Int get() = members.values.first { it.role == 2 }.userId

    fun role(userId: Int) = members[userId]?.role
    fun flag(key: String, default: Boolean) = settings.get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: default
    fun number(key: String, default: Int) = settings.get(key)?.takeUnless { it.isJsonNull }?.asInt ?: default
}

private class Invite(
    val id: Int, val groupId: Int, val joinMethod: Int, val fromUserId: Int, val toUserId: Int?, val message: String?, val createdAt: Long,
) {
    var status = 0
}

private class Notice(val id: Int, val groupId: Int, val publisherId: Int, var title: String, var content: String, val createdAt: Long) {
    var imageId: Int? = null
    var fileIds: List<Int> = emptyList()
    var updatedAt: Long? = null
}

internal class Groups(private val server: StubServer) {
    private val groups = LinkedHashMap<Int, Group>()
    private val invites = LinkedHashMap<Int, Invite>()
    private val notices = LinkedHashMap<Int, Notice>()
    private var nextGroupId = 1
    private var nextInviteId = 1
    private var nextNoticeId = 1

    fun register(routes: MutableMap<String, Route>) {
        routes.user("GET groups/list") { c -> groups.values.filter { c.me.id in it.members }.map { groupJson(it, c.me.id) } }
        routes.user("GET groups/info") { c -> groupJson(member(c, c.queryInt("group_id")), c.me.id) }
        routes.user("GET groups/search") { c ->
            val keyword = c.query("keyword")?.trim().orEmpty()
            groups.values.filter { it.flag("is_public", false) && keyword.isNotEmpty() && (it.hasNumber(keyword) || it.flag("allow_name_search", true) && keyword in it.name) }
                .take((c.queryInt("limit") ?: 20).coerceIn(1, 50))
                .map { obj("id" to it.id, "group_number" to number(it), "name" to it.name, "description" to it.description, "avatar_storage_key" to it.avatarKey, "member_count" to it.members.size, "is_public" to true, "join_approval" to it.number("join_approval", 0)) }
        }
        routes.user("GET groups/members") { c ->
            val group = member(c, c.queryInt("group_id"))
            val q = c.query("q")?.takeIf { it.isNotBlank() }
            val all = group.members.values.sortedWith(compareByDescending<GroupMember> { it.role }.thenBy { it.joinedAt })
                .filter { m -> q == null || listOfNotNull(m.cardName, server.accounts.find(m.userId)?.nickname).any { q in it } }
            val from = c.query("cursor")?.toIntOrNull() ?: 0
            val page = all.drop(from).take((c.queryInt("limit") ?: 50).coerceIn(1, 100))
            val next = from + page.size
            obj("items" to page.map { memberJson(it, c.me.id) }, "has_more" to (next < all.size), "next_cursor" to if (next < all.size) next.toString() else null)
        }
        routes.user("GET groups/member_profile") { c ->
            val group = groups[c.queryInt("group_id")] ?: throw ApiError(100004, "群组不存在")
            if (c.me.id !in group.members) throw ApiError(400002, "你已不在该群聊中")
            val m = group.members[c.queryInt("user_id")] ?: throw ApiError(400003, "该成员已不在群聊中")
            val user = server.accounts.find(m.userId) ?: throw ApiError(200012, "用户资料不可用")
            val friend = m.userId in server.accounts.friendsOf(c.me.id)
            // Full access, as the app's contract check asks, by the first route that grants it; else the group's policy refuses.
            val via = when {
                m.userId == c.me.id -> "self"
                group.role(c.me.id)!! >= 1 -> "group_role"
                friend -> "friendship"
                group.flag("allow_profile_view", true) -> "group_policy"
                else -> throw ApiError(400004, "管理员已禁止查看成员资料")
            }
            val relationship = when {
                m.userId == c.me.id -> "self"
                friend -> "friend"
                m.userId in server.friendships.blocks[c.me.id].orEmpty() -> "blocked_by_me"
                else -> "not_friend"
            }
            val profile = obj(
                "sex" to user.sex, "description" to user.description, "birthday" to user.birthday, "target_role" to m.role,
                "last_seen" to server.sockets.lastSeen(m.userId)?.let { Instant.ofEpochMilli(it).toString() }, "relationship_state" to relationship,
                "profile_access" to obj("context" to "group", "level" to "full", "via" to via, "allowed" to true),
            )
            memberJson(m, c.me.id).apply { profile.entrySet().forEach { (k, v) -> add(k, v) } }
        }
        routes.user("POST groups/create") { c ->
            val group = Group(nextGroupId++, c.need("name"), System.currentTimeMillis()).also { groups[it.id] = it }
            group.description = c.str("description")
            group.members[c.me.id] = GroupMember(c.me.id, 2, group.createdAt)
            server.chat.groupConversation(group.id, listOf(c.me.id))
            announce(group, "${nickname(c.me.id)} 创建了群聊")
            ids(c, "group_in").filter { server.accounts.find(it) != null }.forEach { join(group, it) }
            c.msg = "群聊已创建"
            groupJson(group, c.me.id)
        }
        routes.user("POST groups/invite_create") { c ->
            val group = member(c, c.int("group_id"))
            val mine = group.role(c.me.id)!!
            if (mine < group.number("invite_permission", 0)) throw ApiError(403001, "没有邀请权限")
            val results = ids(c, "user_ids").map { uid ->
                when {
                    server.accounts.find(uid) == null -> obj("user_id" to uid, "status" to "failed", "reason" to "用户不存在")
                    uid in group.members -> obj("user_id" to uid, "status" to "skipped", "reason" to "已在群内")
                    else -> {
                        val invite = Invite(nextInviteId++, group.id, 0, c.me.id, uid, c.str("message"), System.currentTimeMillis())
                        invites[invite.id] = invite
                        notify(invite)
                        obj("user_id" to uid, "status" to "invited")
                    }
                }
            }
            c.msg = "邀请已发送"
            obj("group_id" to group.id, "results" to results, "added_count" to 0, "invited_count" to results.count { it.str("status") == "invited" })
        }
        routes.user("GET groups/invite_list") { c ->
            val mine = invites.values.filter { it.toUserId == c.me.id || it.fromUserId == c.me.id || handles(it, c.me.id) }
            val limit = (c.queryInt("limit") ?: 50).coerceIn(1, 100)
            val direction = c.query("direction") ?: "both"
            fun page(list: List<Invite>, before: Int?) = list.filter { before == null || it.id < before }.sortedByDescending { it.id }
            val received = page(mine.filter { it.fromUserId != c.me.id }, c.queryInt("received_before_id"))
            val sent = page(mine.filter { it.fromUserId == c.me.id }, c.queryInt("sent_before_id"))
            obj(
                "received" to (if (direction == "sent") emptyList() else received.take(limit).map { inviteJson(it, c.me.id) }),
                "sent" to (if (direction == "received") emptyList() else sent.take(limit).map { inviteJson(it, c.me.id) }),
                "received_has_more" to (direction != "sent" && received.size > limit), "sent_has_more" to (direction != "received" && sent.size > limit),
            )
        }
        routes.user("POST groups/invite_handle") { c -> answer(c, c.bool("agree") == true, admin = false) }
        routes.user("POST groups/invite/handle_admin") { c -> answer(c, c.bool("approve") == true, admin = true) }
        routes.user("POST groups/join_apply") { c ->
            val group = groups[c.int("group_id")]?.takeIf { it.flag("is_public", false) } ?: throw ApiError(100004, "群组不存在")
            if (c.me.id in group.members) throw ApiError(100001, "已在群内")
            if (group.number("join_approval", 0) == 1) {
                val invite = Invite(nextInviteId++, group.id, 1, c.me.id, null, c.str("message"), System.currentTimeMillis())
                invites[invite.id] = invite
                notify(invite)
            } else {
                join(group, c.me.id)
            }
            null
        }
        routes.user("POST groups/leave") { c ->
            val group = member(c, c.int("group_id"))
            if (group.role(c.me.id) == 2) throw ApiError(100001, "群主不能退出，请先转让群主或解散群聊")
            remove(group, c.me.id, "退出了群聊")
            c.msg = "已退出群聊"
            null
        }
        routes.user("POST groups/disband") { c ->
            val group = managed(c, 2)
            groups.remove(group.id)
            server.chat.groupConversationOf(group.id)?.let { server.chat.conversations.remove(it.id) }
            group.members.keys.forEach { server.chat.publish(it, 210, obj("group_id" to group.id, "user_id" to it)) }
            c.msg = "群聊已解散"
            null
        }
        routes.user("POST groups/member_kick") { c ->
            val group = managed(c, 1)
            val target = c.int("target_user_id")?.takeIf { it in group.members } ?: throw ApiError(100004, "成员不存在")
            if (group.role(target)!! >= group.role(c.me.id)!!) throw ApiError(403001, "无权移除该成员")
            remove(group, target, "被移出群聊")
            c.msg = "已移出群聊"
            null
        }
        routes.user("POST groups/member_mute") { c ->
            val group = managed(c, 1)
            val target = group.members[c.int("target_user_id")] ?: throw ApiError(100004, "成员不存在")
            if (target.role >= group.role(c.me.id)!!) throw ApiError(403001, "无权禁言该成员")
            target.muted = c.bool("mute") == true
            changed(group)
            c.msg = if (target.muted) "已禁言" else "已解除禁言"
            null
        }
        routes.user("POST groups/member_role_set") { c ->
            val group = managed(c, 2)
            val target = group.members[c.int("user_id")]?.takeIf { it.role != 2 } ?: throw ApiError(100004, "成员不存在")
            target.role = c.int("role")?.takeIf { it == 0 || it == 1 } ?: throw ApiError(100001, "角色无效")
            role(group, target)
            c.msg = if (target.role == 1) "已设为管理员" else "已取消管理员"
            null
        }
        routes.user("POST groups/transfer_owner") { c ->
            val group = managed(c, 2)
            val target = group.members[c.int("new_owner_id")]?.takeIf { it.userId != c.me.id } ?: throw ApiError(100004, "成员不存在")
            val me = group.members.getValue(c.me.id)
            me.role = 0
            target.role = 2
            role(group, me)
            role(group, target)
            c.msg = "群主已转让"
            null
        }
        routes.user("POST groups/profile_update") { c ->
            val group = managed(c, 1)
            c.str("name")?.takeIf { it.isNotBlank() }?.let { group.name = it }
            c.str("description")?.let { group.description = it }
            if (c.bool("clear_avatar") == true) group.avatarKey = null else c.str("avatar_storage_key")?.let { group.avatarKey = it }
            changed(group)
            c.msg = "群资料已更新"
            groupJson(group, c.me.id)
        }
        routes.user("POST groups/settings_update") { c ->
            val group = managed(c, 1)
            c.body.entrySet().filter { it.key in SETTINGS }.forEach { group.settings.add(it.key, it.value) }
            changed(group)
            c.msg = "设置已更新"
            null
        }
        routes.user("POST groups/forbidden_toggle") { c ->
            val group = managed(c, 1)
            group.forbiddenSpeech = c.bool("enabled") == true
            changed(group)
            c.msg = if (group.forbiddenSpeech) "已开启全员禁言" else "已关闭全员禁言"
            null
        }
        routes.user("POST groups/member_card_name_set") { c ->
            val group = member(c, c.int("group_id"))
            val me = group.members.getValue(c.me.id)
            if (me.role == 0 && !group.flag("allow_nickname_edit", true)) throw ApiError(403001, "管理员已禁止成员修改群名片")
            me.cardName = c.str("card_name")?.trim()?.takeIf { it.isNotEmpty() }?.take(15)
            group.members.keys.forEach { server.chat.publish(it, 207, obj("group_id" to group.id, "user_id" to me.userId, "card_name" to me.cardName.orEmpty())) }
            c.msg = if (me.cardName == null) "群名片已删除" else "群名片已更新"
            obj("card_name" to me.cardName)
        }
        routes.user("GET groups/message_readers") { c ->
            val group = member(c, c.queryInt("group_id"))
            val conv = server.chat.groupConversationOf(group.id)
            val msg = conv?.visible(c.me.id)?.firstOrNull { it.id.toString() == c.query("msg_id") } ?: throw ApiError(100004, "消息不存在")
            if (msg.senderId != c.me.id) throw ApiError(403001, "只能查看自己消息的阅读者")
            if (!group.flag("show_read_details", true)) throw ApiError(403001, "群策略禁止查看阅读详情")
            // A reader was a member when it was sent and has read up to it (101).
            val readers = group.members.values.filter { it.userId != msg.senderId && it.joinedAt <= msg.createdAt && conv.state(it.userId).lastRead >= msg.id }
            val (page, next) = page(c, readers)
            obj("count" to readers.size, "readers" to page.map { obj("id" to it.userId, "nickname" to displayName(it), "avatar_storage_key" to server.accounts.find(it.userId)?.avatarKey) },
                "next_cursor" to next, "has_more" to (next != null))
        }
        routes.user("GET groups/mention_members") { c ->
            val keyword = c.query("keyword")?.takeIf { it.isNotBlank() }
            val all = member(c, c.queryInt("group_id")).members.values.filter { it.userId != c.me.id && (keyword == null || keyword in displayName(it)) }
            val (page, next) = page(c, all)
            obj("members" to page.map { obj("user_id" to it.userId, "display_name" to displayName(it), "avatar_storage_key" to server.accounts.find(it.userId)?.avatarKey) },
                "next_cursor" to next, "has_more" to (next != null))
        }
        routes.user("GET groups/notices/list") { c ->
            val group = member(c, c.queryInt("group_id"))
            val before = c.queryInt("before_id")
            val all = notices.values.filter { it.groupId == group.id && (before == null || it.id < before) }.sortedByDescending { it.id }
            val page = all.take((c.queryInt("limit") ?: 20).coerceIn(1, 50))
            obj("items" to page.map { noticeJson(it, c.me.id, files = false) }, "has_more" to (all.size > page.size), "next_cursor" to null)
        }
        routes.user("GET groups/notices/detail") { c ->
            noticeJson(notice(member(c, c.queryInt("group_id")), c.queryInt("notice_id")), c.me.id, files = true)
        }
        routes.user("POST groups/notices/create") { c ->
            val group = managed(c, 1)
            val notice = Notice(nextNoticeId++, group.id, c.me.id, c.need("title"), c.need("content"), System.currentTimeMillis())
            attach(c, notice)
            notices[notice.id] = notice
            c.msg = "公告已发布"
            obj("notice_id" to notice.id)
        }
        routes.user("POST groups/notices/update") { c ->
            val notice = notice(managed(c, 1), c.int("notice_id"))
            c.str("title")?.takeIf { it.isNotBlank() }?.let { notice.title = it }
            c.str("content")?.takeIf { it.isNotBlank() }?.let { notice.content = it }
            attach(c, notice)
            notice.updatedAt = System.currentTimeMillis()
            c.msg = "公告已更新"
            obj("notice_id" to notice.id)
        }
        routes.user("POST groups/notices/delete") { c ->
            notices.remove(notice(managed(c, 1), c.int("notice_id")).id)
            c.msg = "公告已删除"
            null
        }
    }

    internal fun group(id: Int): Group? = groups[id]

    /** Why [userId] may not speak in the group now (a member's mute, or mute-all for plain members), or null. */
    internal fun refusal(groupId: Int, userId: Int): String? {
        val group = groups[groupId] ?: return "群组不存在"
        val m = group.members[userId] ?: return "你不在该群中"
        return if (m.muted) "你已被禁言" else if (group.forbiddenSpeech && m.role == 0) "全员禁言中" else null
    }

    private fun nickname(userId: Int) = server.accounts.find(userId)?.nickname.orEmpty()

    private fun displayName(m: GroupMember) = m.cardName ?: nickname(m.userId)

    /** One page of [all] from the query's cursor (an offset) and limit, and the next cursor if more follow. */
    private fun <T> page(c: Call, all: List<T>): Pair<List<T>, String?> {
        val from = c.query("cursor")?.toIntOrNull() ?: 0
        val page = all.drop(from).take((c.queryInt("limit") ?: 50).coerceIn(1, 100))
        return page to (from + page.size).takeIf { it < all.size }?.toString()
    }

    /** A system message in the group's conversation, unless the group turned them off. */
    private fun announce(group: Group, text: String) {
        if (!group.flag("show_service_message", true)) return
        server.chat.groupConversationOf(group.id)?.let { server.chat.systemMessage(it, text) }
    }

    private fun member(c: Call, groupId: Int?): Group =
        groupId?.let(groups::get)?.takeIf { c.me.id in it.members } ?: throw ApiError(100004, "群组不存在")

    /** The group of the body's group_id, if my role there is at least [minRole]. */
    private fun managed(c: Call, minRole: Int): Group =
        member(c, c.int("group_id")).also { if (it.role(c.me.id)!! < minRole) throw ApiError(403001, "没有权限") }

    private fun notice(group: Group, id: Int?) = id?.let(notices::get)?.takeIf { it.groupId == group.id } ?: throw ApiError(100004, "公告不存在")

    private fun ids(c: Call, name: String): List<Int> = c.body.getAsJsonArray(name)?.map { it.asInt }?.distinct().orEmpty()

    private fun number(group: Group) = (10000 + group.id).toString()

    private fun Group.hasNumber(keyword: String) = keyword == (10000 + id).toString()

    /** An image id of 0 removes the image; file_ids, when sent, replace the attachments (committed files of mine only). */
    private fun attach(c: Call, notice: Notice) {
        c.int("image_id")?.let { id -> notice.imageId = id.takeIf { it > 0 && server.files.describe(it, c.me.id) != null } }
        if (c.body.has("file_ids")) notice.fileIds = ids(c, "file_ids").filter { server.files.describe(it, c.me.id) != null }
    }

    private fun join(group: Group, userId: Int) {
        if (userId in group.members) return
        group.members[userId] = GroupMember(userId, 0, System.currentTimeMillis())
        server.chat.groupConversationOf(group.id)?.let { server.chat.addMember(it, userId, group.flag("allow_read_msg_history", false)) }
        announce(group, "${nickname(userId)} 加入了群聊")
        server.chat.publish(userId, 206, obj("group_id" to group.id, "group_name" to group.name))
        changed(group)
    }

    private fun remove(group: Group, userId: Int, what: String) {
        val data = obj("group_id" to group.id, "user_id" to userId, "member_count" to group.members.size - 1)
        group.members.keys.forEach { server.chat.publish(it, 210, data) }
        group.members.remove(userId)
        server.chat.groupConversationOf(group.id)?.members?.remove(userId)
        announce(group, "${nickname(userId)} $what")
    }

    private fun changed(group: Group) = group.members.keys.forEach { server.chat.publish(it, 205, obj("group_id" to group.id)) }

    private fun role(group: Group, m: GroupMember) =
        group.members.keys.forEach { server.chat.publish(it, 209, obj("group_id" to group.id, "user_id" to m.userId, "role" to m.role)) }

    /** Who answers a request: the invitee an invitation, the owner and admins an application. */
    private fun handles(invite: Invite, userId: Int): Boolean =
        if (invite.joinMethod == 0) invite.toUserId == userId else (groups[invite.groupId]?.role(userId) ?: 0) >= 1

    private fun notify(invite: Invite) {
        val to = if (invite.joinMethod == 0) listOf(invite.toUserId!!) else groups[invite.groupId]?.members?.values?.filter { it.role >= 1 }?.map { it.userId }.orEmpty()
        (to + invite.fromUserId).distinct().forEach { server.chat.publish(it, 204, inviteJson(invite, it)) }
    }

    private fun answer(c: Call, agree: Boolean, admin: Boolean): Any? {
        val invite = c.int("request_id")?.let(invites::get)?.takeIf { handles(it, c.me.id) && (it.joinMethod == 1) == admin }
            ?: throw ApiError(100004, "申请不存在")
        if (invite.status != 0) throw ApiError(100001, "该申请已处理")
        val group = groups[invite.groupId]
        invite.status = if (agree && group != null) 1 else 2
        if (agree && group != null) join(group, if (invite.joinMethod == 0) invite.toUserId!! else invite.fromUserId)
        notify(invite)
        c.msg = if (invite.status == 1) "已同意" else "已拒绝"
        return null
    }

    private fun user(id: Int?) = id?.let(server.accounts::find)?.let { obj("id" to it.id, "nickname" to it.nickname, "avatar_storage_key" to it.avatarKey) }

    private fun inviteJson(invite: Invite, viewer: Int): JsonObject {
        val canOperate = invite.status == 0 && handles(invite, viewer) && invite.fromUserId != viewer
        val asAdmin = invite.joinMethod == 1
        return obj(
            "id" to invite.id, "group_id" to invite.groupId, "join_method" to invite.joinMethod, "from_user_id" to invite.fromUserId,
            "to_user_id" to invite.toUserId, "message" to invite.message, "status" to invite.status, "created_at" to invite.createdAt,
            "group_name" to groups[invite.groupId]?.name, "inviter" to user(invite.fromUserId.takeIf { !asAdmin }),
            "invitee" to user(invite.toUserId), "applicant" to user(invite.fromUserId.takeIf { asAdmin }),
            "operate_as" to if (asAdmin) "admin" else "user", "can_operate" to canOperate,
            "allowed_actions" to if (!canOperate) emptyList() else if (asAdmin) listOf("approve", "deny") else listOf("agree", "reject"),
            "my_role_in_group" to groups[invite.groupId]?.role(viewer), "join_approval" to groups[invite.groupId]?.number("join_approval", 0),
        )
    }

    private fun groupJson(group: Group, viewer: Int): JsonObject {
        val me = group.members[viewer]
        val role = me?.role ?: 0
        val owner = server.accounts.find(group.owner)
        return obj(
            "id" to group.id, "group_number" to number(group), "name" to group.name, "description" to group.description,
            "member_count" to group.members.size, "my_role" to role, "owner_id" to group.owner, "owner_name" to owner?.nickname,
            "owner_avatar_storage_key" to owner?.avatarKey, "creator" to group.owner, "forbidden_speech" to group.forbiddenSpeech,
            "can_manage_members" to (role >= 1), "avatar_storage_key" to group.avatarKey, "my_card_name" to me?.cardName,
            "my_joined_at" to me?.joinedAt, "my_is_muted" to me?.muted,
            "invite_permission" to group.number("invite_permission", 0), "join_approval" to group.number("join_approval", 0),
            *BOOLEAN_DEFAULTS.map { (key, default) -> key to group.flag(key, default) }.toTypedArray(),
            "can_edit_settings" to (role >= 1), "can_kick" to (role >= 1), "can_set_admin" to (role == 2), "can_transfer_owner" to (role == 2),
        )
    }

    private fun memberJson(m: GroupMember, viewer: Int): JsonObject {
        val user = server.accounts.find(m.userId)
        return obj(
            "id" to m.userId, "username" to user?.username, "nickname" to user?.nickname, "role" to m.role, "joined_at" to m.joinedAt,
            "avatar_storage_key" to user?.avatarKey, "card_name" to m.cardName, "is_muted" to m.muted, "online" to server.sockets.online(m.userId),
            "profile_contract_version" to 2, "is_friend" to (m.userId in server.accounts.friendsOf(viewer)),
        )
    }

    private fun fileInfo(id: Int, owner: Int): JsonObject? = server.files.describe(id, owner)?.let { (key, mime, size) ->
        obj("id" to id, "name" to key.substringAfterLast('/'), "size" to size, "mime" to mime, "storage_key" to key)
    }

    private fun noticeJson(n: Notice, viewer: Int, files: Boolean): JsonObject = obj(
        "id" to n.id, "group_id" to n.groupId, "publisher_id" to n.publisherId, "publisher_info" to user(n.publisherId),
        "title" to n.title, "content" to n.content, "image" to n.imageId?.let { fileInfo(it, n.publisherId) },
        "file_count" to n.fileIds.size,
        "files" to if (!files) null else n.fileIds.mapIndexedNotNull { i, id ->
            fileInfo(id, n.publisherId)?.let { obj("id" to i + 1, "file_id" to id, "file_info" to it, "display_name" to it.str("name"), "sort_order" to i) }
        },
        "created_at" to n.createdAt, "updated_at" to n.updatedAt,
    )

    private companion object {
        val BOOLEAN_DEFAULTS = listOf(
            "is_public" to false, "allow_images" to true, "allow_files" to true, "allow_read_msg_history" to false,
            "allow_profile_view" to true, "allow_nickname_edit" to true, "allow_name_search" to true,
            "show_service_message" to true, "allow_show_read_status" to true, "show_read_details" to true,
        )
        val SETTINGS = BOOLEAN_DEFAULTS.map { it.first }.toSet() + setOf("invite_permission", "join_approval")
    }
}
