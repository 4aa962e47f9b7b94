// Stand-in for the app's backend (see StubServer.kt): the WebSocket at /ppim/ws?ticket=. A ticket from
// auth/ws-ticket opens one socket for its user, sealed with the session the ticket was asked for under. Frames:
// heartbeat (-1) answered, protocol acks (-10) recorded, the app-state frame (112) kept, message sends (1) and
// read reports (101) handed to Chat, call frames (401-408) to Calls. Friends hear (105) when a user comes online or
// leaves; a client below newly published builds hears of the upgrade (301).
package com.example.ppim.stubserver

import com.google.gson.JsonObject
import java.time.Instant
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

private class Ticket(val userId: Int, val token: String, val session: Session, val expiresAt: Long, val build: Long?)

/** [build]: the client's, from the version it sent with its ticket request. */
internal class Conn(val userId: Int, val token: String, val session: Session, val build: Long? = null) {
    var socket: WebSocket? = null
    var appState = "foreground"
}

internal class Sockets(private val server: StubServer) {
    private val tickets = HashMap<String, Ticket>()
    private val conns = ArrayList<Conn>()
    private val lastSeen = HashMap<Int, Long>()

    /** A one-time ticket for the caller's next socket, good for a minute. */
    fun issueTicket(c: Call): String {
        val ticket = "w" + randomHex(16)
        tickets[ticket] = Ticket(c.me.id, c.token!!, c.session, System.currentTimeMillis() + 60_000L, StubServer.buildOf(c.appVersion))
        return ticket
    }

    /** The upgrade: 401 for a missing, used or expired ticket, or one whose login ended since. */
    fun upgrade(ticket: String?): MockResponse {
        val t = ticket?.let(tickets::remove)
            ?.takeIf { it.expiresAt > System.currentTimeMillis() && server.accounts.tokenUser(it.token) == it.userId }
            ?: return MockResponse().setResponseCode(401).setBody("invalid ticket")
        return MockResponse().withWebSocketUpgrade(Listener(Conn(t.userId, t.token, t.session, t.build)))
    }

    fun online(userId: Int) = conns.any { it.userId == userId }

    /** Whether a socket of [userId]'s is open with the app in the foreground (112). */
    fun foreground(userId: Int) = conns.any { it.userId == userId && it.appState == "foreground" }

    fun lastSeen(userId: Int): Long? = lastSeen[userId]

    fun send(conn: Conn, frame: JsonObject) {
        conn.socket?.send(conn.session.encrypt(gson.toJson(frame).toByteArray(Charsets.UTF_8)))
    }

    fun sendToUser(userId: Int, frame: JsonObject) = conns.filter { it.userId == userId }.forEach { send(it, frame) }

    /** Closes the sockets opened with [token] (4004: the account was taken over by a login elsewhere). */
    fun closeToken(token: String, code: Int, reason: String) {
        conns.filter { it.token == token }.forEach { conn ->
            conn.socket?.close(code, reason)
            gone(conn)
        }
    }

    /** Tells each connected client of its upgrade, if the published builds ask one of it. */
    fun announceUpgrade() = conns.forEach { conn ->
        conn.build?.let(server::upgradeFor)?.let { send(conn, obj("type" to 301, "data" to it)) }
    }

    fun closeAll() = conns.toList().forEach { it.socket?.close(1001, "server stopped") }

    private fun receive(conn: Conn, text: String) {
        val frame = try {
            parseObject(String(conn.session.decrypt(text), Charsets.UTF_8)) ?: return
        } catch (e: Exception) {
            log("user ${conn.userId}: dropped a frame not sealed with its session")
            return
        }
        try {
            when (frame.get("type")?.takeUnless { it.isJsonNull }?.asInt) {
                -1 -> send(conn, obj("type" to -1, "ts" to System.currentTimeMillis()))
                -10 -> frame.get("seq")?.asLong?.let { server.chat.ack(conn.userId, it) }
                112 -> frame.str("state")?.let { conn.appState = it }
                1 -> server.chat.receiveMessage(conn, frame)
                101 -> server.chat.readReport(conn.userId, frame)
                in 401..408 -> server.calls.receive(conn, frame)
                else -> log("user ${conn.userId}: ignored frame type ${frame.get("type")}")
            }
        } catch (e: RuntimeException) {
            log("user ${conn.userId}: dropped a malformed frame: $e")
        }
    }

    private fun opened(conn: Conn, socket: WebSocket) {
        if (server.accounts.tokenUser(conn.token) != conn.userId) {
            socket.close(4001, "logged out")
            return
        }
        conn.socket = socket
        val first = !online(conn.userId)
        conns += conn
        if (first) presence(conn.userId, true)
    }

    private fun gone(conn: Conn) {
        if (!conns.remove(conn)) return
        if (!online(conn.userId)) {
            lastSeen[conn.userId] = System.currentTimeMillis()
            presence(conn.userId, false)
        }
    }

    private fun presence(userId: Int, online: Boolean) {
        val seen = lastSeen[userId]?.takeIf { !online }?.let { Instant.ofEpochMilli(it).toString() }
        server.accounts.friendsOf(userId).forEach {
            sendToUser(it, obj("type" to 105, "data" to obj("user_id" to userId, "online" to online, "last_seen" to seen)))
        }
    }

    private inner class Listener(private val conn: Conn) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(server.lock) { opened(conn, webSocket) }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(server.lock) {
            if (conn.socket === webSocket) receive(conn, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            synchronized(server.lock) { gone(conn) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(server.lock) { gone(conn) }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(server.lock) { gone(conn) }
    }
}
