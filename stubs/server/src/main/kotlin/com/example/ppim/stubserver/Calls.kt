// Stand-in for the app's backend (see StubServer.kt): voice and video calls, their state kept per call. A caller's
// start (socket frame 401) is acked to its socket as a 409 "ringing" with the server's call id and the caller's
// client_call_id; the callee's sockets get the invitation (402), or, when none is open, the callee's push devices
// get it as a call_invite push (printed to the log, which stands for the push service, and handed to whoever
// listens through StubServer.onPush). The callee's ringing ack (403, or calls/action "ringing") reaches the
// caller as 404; accept (405), reject (406), cancel (407) and hangup (408), and the same through calls/action,
// change the call's state and reach both sides as 409; an accept dismisses (410) the callee's other devices, and
// a pushed call's end or answer goes to the callee's push devices as a call_control push. An unanswered call
// times out at its ring deadline, a connected one at its hard end. The ended call is written to the
// conversation as a call message (msg_type 4) from the caller. REST: calls/precheck, calls/token (the RTC join
// token with its expiry and renew lead), calls/heartbeat (600005 once the call ended), calls/active, calls/state.
// The callee's push devices get the invitation instead when all its open sockets report the app in the background (112).
package com.example.ppim.stubserver

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class CallRecord(
    val id: String,
    val uuid: String,
    val callerId: Int,
    val calleeId: Int,
    val callType: Int,
    val clientCallId: String,
    val startedAt: Long,
    val ringDeadlineAt: Long,
) {
    /** 0 ringing, 1 connected, 2 ended. */
    var status = 0
    /** 1 the invitation, 2 answered, 3 ended. */
    var eventVersion = 1
    var calleeRinging = false
    var pushed = false
    var answeredAt: Long? = null
    var acceptedDevice: String? = null
    var endedAt: Long? = null
    var endReason: Int? = null

    fun party(userId: Int) = userId == callerId || userId == calleeId
}

internal class Calls(private val server: StubServer) {
    private val calls = LinkedHashMap<String, CallRecord>()
    private var lastId = System.currentTimeMillis()
    private val pushListeners = ArrayList<(String, String) -> Unit>()

    fun onPush(listener: (registrationId: String, extras: String) -> Unit) {
        pushListeners += listener
    }

    fun register(routes: MutableMap<String, Route>) {
        routes.user("GET calls/active") { c ->
            calls.values.lastOrNull { it.party(c.me.id) && it.status != ENDED }?.let { stateJson(it, c.me.id, c.deviceId) }
        }
        routes.user("POST calls/precheck") { c ->
            if (c.int("call_type") !in 0..1) throw ApiError(100001, "不支持的通话类型")
            obj("enabled" to true)
        }
        routes.user("POST calls/token") { c ->
            val call = partyCall(c.me.id, c.str("call_id"))
            if (call.status == ENDED) throw ended()
            if (call.status != CONNECTED) throw ApiError(600004, "通话尚未接通")
            obj(
                "app_id" to RTC_APP_ID, "token" to "rtc" + randomHex(16), "channel_name" to "call_${call.id}", "uid" to c.me.id,
                "expire_at" to System.currentTimeMillis() + TOKEN_TTL_MS, "hard_end_at" to hardEnd(call),
                "renew_before_sec" to RENEW_BEFORE_SEC, "heartbeat_interval_sec" to HEARTBEAT_SEC,
            )
        }
        routes.user("POST calls/heartbeat") { c ->
            if (partyCall(c.me.id, c.str("call_id")).status != CONNECTED) throw ended()
            obj("alive" to true)
        }
        routes.user("GET calls/state") { c -> stateJson(partyCall(c.me.id, c.query("call_id")), c.me.id, c.deviceId) }
        routes.user("POST calls/action") { c ->
            val call = partyCall(c.me.id, c.str("call_id"))
            val callee = c.me.id == call.calleeId
            val ringing = call.status == RINGING
            when (c.need("action")) {
                "ringing" -> if (callee) ringing(call)
                "accept" -> if (callee && ringing) accept(call, c.deviceId)
                "reject", "reject_if_ringing" -> if (callee && ringing) end(call, REJECTED)
                "cancel" -> if (!callee && ringing) end(call, CANCELLED)
                "hangup" -> hangup(call, c.me.id)
                "timeout_if_expired" -> if (ringing && System.currentTimeMillis() >= call.ringDeadlineAt) end(call, TIMEOUT)
                else -> throw ApiError(100001, "不支持的操作")
            }
            stateJson(call, c.me.id, c.deviceId)
        }
    }

    /** A call frame (401-408) from [conn]'s socket. */
    fun receive(conn: Conn, frame: JsonObject) {
        val type = frame.get("type").asInt
        if (type == 401) return start(conn, frame)
        val call = frame.str("call_id")?.let(calls::get)?.takeIf { it.party(conn.userId) }
            ?: return log("user ${conn.userId}: call frame $type for an unknown call")
        // A late frame for an ended call is answered with how it ended.
        if (call.status == ENDED) return server.sockets.send(conn, endFrame(call, conn.userId == call.callerId))
        val callee = conn.userId == call.calleeId
        when (type) {
            403 -> if (callee) ringing(call)
            405 -> if (callee && call.status == RINGING) accept(call, deviceOf(conn))
            406 -> if (callee && call.status == RINGING) end(call, REJECTED)
            407 -> if (!callee && call.status == RINGING) end(call, CANCELLED)
            408 -> hangup(call, conn.userId)
        }
    }

    private fun start(conn: Conn, frame: JsonObject) {
        val clientCallId = frame.str("client_call_id")?.takeIf { it.isNotBlank() } ?: return
        // A start sent again (its ack was lost) gets the same call.
        calls.values.firstOrNull { it.callerId == conn.userId && it.clientCallId == clientCallId }?.let {
            return server.sockets.send(conn, if (it.status == ENDED) endFrame(it, true) else ackFrame(it))
        }
        val peerId = frame.str("peer_id")?.toIntOrNull()
        val callType = frame.str("call_type")?.toIntOrNull()
        fun refuse(msg: String) = server.sockets.send(conn, obj("type" to 409, "action" to "offline", "client_call_id" to clientCallId, "msg" to msg))
        if (peerId == null || peerId == conn.userId || server.accounts.find(peerId) == null || callType !in 0..1) return refuse("对方不存在")
        val online = server.sockets.online(peerId)
        if (!online && server.accounts.pushTokens(peerId).isEmpty()) return refuse("对方不在线")
        val now = System.currentTimeMillis()
        lastId = maxOf(lastId + 1, now)
        val call = CallRecord(lastId.toString(), UUID.randomUUID().toString(), conn.userId, peerId, callType!!, clientCallId, now, now + RING_MS)
        calls[call.id] = call
        if (calls.values.any { it !== call && it.party(peerId) && it.status != ENDED }) return end(call, BUSY)
        server.sockets.send(conn, ackFrame(call))
        val caller = server.accounts.find(conn.userId)!!
        // An app in the background (112) keeps its socket but can't show the call: its devices get the push instead.
        call.pushed = !server.sockets.foreground(peerId) && server.accounts.pushTokens(peerId).isNotEmpty()
        if (!call.pushed) {
            server.sockets.sendToUser(peerId, obj(
                "type" to 402, "call_id" to call.id, "call_uuid" to call.uuid, "caller_id" to call.callerId, "call_type" to call.callType,
                "event_version" to 1, "caller_info" to userInfo(call.callerId), "started_at" to call.startedAt,
                "ring_deadline_at" to call.ringDeadlineAt, "server_time" to now,
            ))
        } else {
            push(peerId, obj(
                "type" to "call_invite", "schema_version" to 2, "event" to "call.incoming", "event_version" to 1,
                "call_id" to call.id, "call_uuid" to call.uuid, "caller_id" to call.callerId.toString(), "caller_name" to caller.nickname,
                "caller_avatar_key" to caller.avatarKey, "call_type" to call.callType, "recipient_user_id" to peerId.toString(),
                "started_at" to call.startedAt, "ring_deadline_at" to call.ringDeadlineAt, "server_time" to now,
            ))
        }
        later(call.ringDeadlineAt) { if (call.status == RINGING) end(call, TIMEOUT) }
    }

    private fun ringing(call: CallRecord) {
        if (call.status != RINGING || call.calleeRinging) return
        call.calleeRinging = true
        server.sockets.sendToUser(call.callerId, obj(
            "type" to 404, "call_id" to call.id, "client_call_id" to call.clientCallId, "started_at" to call.startedAt,
            "ring_deadline_at" to call.ringDeadlineAt, "server_time" to System.currentTimeMillis(),
        ))
    }

    /** The callee answered on [device]: both sides connect, the callee's other devices stop ringing. */
    private fun accept(call: CallRecord, device: String) {
        val now = System.currentTimeMillis()
        call.status = CONNECTED
        call.eventVersion = 2
        call.answeredAt = now
        call.acceptedDevice = device
        fun accepted(vararg extra: Pair<String, Any?>) =
            obj("type" to 409, "action" to "accepted", "call_id" to call.id, "event_version" to 2, "answered_at" to now, "server_time" to now, *extra)
        server.sockets.sendToUser(call.callerId, accepted("client_call_id" to call.clientCallId))
        server.sockets.sendToUser(call.calleeId, accepted("except_device_id" to device))
        server.sockets.sendToUser(call.calleeId, obj("type" to 410, "call_id" to call.id, "except_device_id" to device, "event_version" to 2))
        if (call.pushed) push(call.calleeId, control(call, "call.answered", 2, "except_device_id" to device))
        later(hardEnd(call)) { if (call.status == CONNECTED) end(call, HARD_END) }
    }

    /** Hanging up a ringing call cancels it (the caller) or rejects it (the callee). */
    private fun hangup(call: CallRecord, userId: Int) = when (call.status) {
        CONNECTED -> end(call, HUNG_UP)
        RINGING -> end(call, if (userId == call.callerId) CANCELLED else REJECTED)
        else -> Unit
    }

    private fun end(call: CallRecord, reason: Int) {
        call.status = ENDED
        call.eventVersion = 3
        call.endReason = reason
        call.endedAt = System.currentTimeMillis()
        server.sockets.sendToUser(call.callerId, endFrame(call, true))
        server.sockets.sendToUser(call.calleeId, endFrame(call, false))
        if (call.pushed) push(call.calleeId, control(call, "call.ended", 3))
        val duration = call.answeredAt?.let { (call.endedAt!! - it) / 1000 } ?: 0L
        server.chat.post(call.callerId, call.calleeId, CALL_MESSAGE, obj(
            "call_id" to call.id, "call_type" to call.callType, "status" to call.status, "end_reason" to reason,
            "duration" to duration, "started_at" to call.startedAt, "answered_at" to call.answeredAt, "ended_at" to call.endedAt,
        ))
        log("call ${call.id} ended (reason $reason)")
    }

    private fun ackFrame(call: CallRecord) = obj(
        "type" to 409, "action" to "ringing", "call_id" to call.id, "client_call_id" to call.clientCallId, "event_version" to 1,
        "started_at" to call.startedAt, "ring_deadline_at" to call.ringDeadlineAt, "server_time" to System.currentTimeMillis(),
    )

    private fun endFrame(call: CallRecord, toCaller: Boolean): JsonObject {
        val (action, msg) = when (call.endReason) {
            CANCELLED -> "cancelled" to "对方已取消"
            REJECTED -> "rejected" to "对方已拒绝"
            TIMEOUT -> "timeout" to "无人接听"
            BUSY -> "busy" to "对方忙线中"
            else -> "ended" to "通话已结束"
        }
        return obj(
            "type" to 409, "action" to action, "call_id" to call.id, "client_call_id" to call.clientCallId.takeIf { toCaller },
            "event_version" to 3, "end_reason" to call.endReason, "msg" to msg,
        )
    }

    private fun control(call: CallRecord, event: String, version: Int, vararg extra: Pair<String, Any?>) = obj(
        "type" to "call_control", "schema_version" to 2, "event" to event, "event_version" to version,
        "call_id" to call.id, "call_uuid" to call.uuid, *extra,
    )

    /** The push service: each of the user's registered devices gets [extras] as a pass-through message. */
    private fun push(userId: Int, extras: JsonObject) {
        val text = gson.toJson(extras)
        server.accounts.pushTokens(userId).forEach { id ->
            log("push to $id: $text")
            pushListeners.forEach { it(id, text) }
        }
    }

    private fun stateJson(call: CallRecord, viewer: Int, deviceId: String): JsonObject {
        val caller = viewer == call.callerId
        return obj(
            "call_id" to call.id, "call_uuid" to call.uuid, "role" to if (caller) "caller" else "callee", "status" to call.status,
            "state" to listOf("ringing", "connected", "ended")[call.status], "end_reason" to call.endReason,
            "event_version" to call.eventVersion, "peer_info" to userInfo(if (caller) call.calleeId else call.callerId),
            "call_type" to call.callType, "started_at" to call.startedAt, "ring_deadline_at" to call.ringDeadlineAt,
            "answered_at" to call.answeredAt, "hard_end_at" to call.answeredAt?.let { hardEnd(call) },
            "accepted_by_this_device" to (!caller && call.acceptedDevice == deviceId), "heartbeat_interval_sec" to HEARTBEAT_SEC,
            "server_time" to System.currentTimeMillis(), "channel_name" to "call_${call.id}".takeIf { call.status == CONNECTED },
            "client_call_id" to call.clientCallId.takeIf { caller },
        )
    }

    private fun userInfo(userId: Int): JsonObject {
        val user = server.accounts.find(userId)
        return obj("user_id" to userId, "nickname" to user?.nickname, "avatar_storage_key" to user?.avatarKey)
    }

    private fun partyCall(userId: Int, callId: String?): CallRecord {
        val call = callId?.let(calls::get) ?: throw ended()
        if (!call.party(userId)) throw ApiError(600006, "无权操作该通话")
        return call
    }

    private fun hardEnd(call: CallRecord) = (call.answeredAt ?: 0L) + MAX_CALL_MS

    private fun deviceOf(conn: Conn) = server.accounts.tokens[conn.token]?.deviceId ?: "unknown"

    private fun ended() = ApiError(600005, "通话已结束")

    /** Runs [task] under the server's lock at [at]. */
    private fun later(at: Long, task: () -> Unit) {
        timer.schedule({ synchronized(server.lock) { task() } }, maxOf(0L, at - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
    }

    private companion object {
        const val RINGING = 0
        const val CONNECTED = 1
        const val ENDED = 2
        // end_reason, as the chat's call message reads it
        const val CANCELLED = 0
        const val REJECTED = 1
        const val TIMEOUT = 2
        const val BUSY = 3
        const val HUNG_UP = 4
        const val HARD_END = 6
        const val CALL_MESSAGE = 4
        const val RING_MS = 60_000L
        const val MAX_CALL_MS = 2 * 3600_000L
        const val TOKEN_TTL_MS = 30 * 60_000L
        const val RENEW_BEFORE_SEC = 60
        const val HEARTBEAT_SEC = 15
        const val RTC_APP_ID = "ppim-rtc"
        val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-server calls").apply { isDaemon = true } }
    }
}
