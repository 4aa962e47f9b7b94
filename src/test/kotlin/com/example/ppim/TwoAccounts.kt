package com.example.ppim

import android.app.Application
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.stubserver.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Alice and Bob sign up on [server]; Bob starts a conversation with Alice (she sees it once it has a message) and keeps a
 * socket of his own; then Alice is the saved account the app starts with.
 */
class TwoAccounts(context: Application, private val server: StubServer) {
    private val app = StubServerApp(context, server)
    private val sockets = mutableListOf<WebSocket>()
    val aliceId: Int
    val convId: Int
    val bob: Socket

    init {
        PrivacyConsentManager(context).accept()
        aliceId = app.register("alice001", "Alice", "secret123", "13800000001").id!!
        app.register("bob00001", "Bob", "secret123", "13800000002")
        convId = runBlocking { app.factory.getApiService(BackendRouteHolder.apiBaseUrl).startConversation(mapOf("peer_id" to aliceId)).data!!.id }
        bob = Socket()
        app.accounts.switchAccount(aliceId)
    }

    /** A socket of the account logged in now (a ticket asked for through the app's API, frames sealed with that session's key). */
    inner class Socket {
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val ticket = runBlocking { app.factory.getWsTicketApiService(BackendRouteHolder.apiBaseUrl).getWsTicket().data!!.ticket }
        private val key = app.cipher.snapshot()!!.encKey
        private val ws = OkHttpClient().newWebSocket(
            Request.Builder().url("ws://127.0.0.1:${server.port}/ppim/ws?ticket=$ticket").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames.put(JsonParser.parseString(String(app.cipher.decrypt(text, key))).asJsonObject)
                }
            },
        ).also { sockets += it }

        private fun send(frame: String) = ws.send(app.cipher.encrypt(frame.toByteArray(), key))

        fun text(clientMsgId: String, text: String) =
            send("""{"type":1,"client_msg_id":"$clientMsgId","conv_id":$convId,"conv_type":0,"msg_type":0,"content":{"text":"$text"}}""")

        fun read(msgId: String) = send("""{"type":101,"conv_id":$convId,"conv_type":0,"last_read_msg_id":"$msgId"}""")

        /** The data of the first frame of [type] come so far, or null; frames of other types before it are dropped. */
        fun poll(type: Int): JsonObject? {
            while (true) {
                val frame = frames.poll() ?: return null
                if (frame["type"].asInt == type) return frame["data"].asJsonObject
            }
        }

        /** The data of the next frame of [type], waited for on this thread (so not while the app's main looper must run). */
        fun frame(type: Int): JsonObject {
            val until = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < until) poll(type)?.let { return it } ?: Thread.sleep(20)
            throw AssertionError("no frame of type $type")
        }
    }

    fun close() {
        sockets.forEach { it.close(1000, null) }
        app.close()
    }
}
