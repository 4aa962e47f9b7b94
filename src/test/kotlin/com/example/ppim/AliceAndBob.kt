package com.example.ppim

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.stubserver.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Alice and Bob sign up on a stub server of their own, for the screens' jobs from the start; Bob starts a conversation
 * with Alice (she sees it once it has a message) and keeps a socket of his own; then Alice is the saved account the app
 * starts with.
 * Each job's test is a class of its own (a JVM each: the app's singletons outlive a test).
 */
class AliceAndBob {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private val sockets = mutableListOf<WebSocket>()
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    val toasts = toastsShown(scope)
    val aliceId: Int
    val bobId: Int
    val convId: Int
    val bob: Socket

    init {
        ShadowChoreographer.setPaused(true) // popups (DropdownMenu) and spinners would run frames forever under idleFor
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        PrivacyConsentManager(context).accept()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // as the user allowed
        aliceId = app.register("alice001", "Alice", "secret123", "13800000001").id!!
        bobId = app.register("bob00001", "Bob", "secret123", "13800000002").id!!
        convId = runBlocking { api().startConversation(mapOf("peer_id" to aliceId)).data!!.id }
        bob = Socket()
        app.accounts.switchAccount(aliceId)
    }

    fun close() {
        scope.cancel()
        sockets.forEach { it.close(1000, null) }
        app.close()
        server.shutdown()
    }

    fun api() = app.factory.getApiService(BackendRouteHolder.apiBaseUrl)

    /** Bob asks, Alice accepts: they are friends. */
    fun befriend() = runBlocking {
        app.accounts.switchAccount(bobId)
        api().sendFriendRequest(mapOf("user_id" to aliceId, "message" to "hi"))
        app.accounts.switchAccount(aliceId)
        api().handleFriendRequest(mapOf("request_id" to api().getFriendRequests().data!!.received.single().id, "agree" to true))
    }

    /** Alice creates a group of her own, with [members] in it. */
    fun aliceCreatesGroup(name: String, vararg members: Int) = runBlocking { api().createGroup(mapOf("name" to name, "group_in" to members.toList())) }

    /**
     * The app started with Alice's saved account, on the main screen; the consent was given on an earlier run, so the app
     * starts what it gates (the foreground observer among them), as it does when it starts.
     */
    fun launch(): MainActivity {
        (context as IMApplication).startPostConsentServices()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.awaitTexts("消息", "朋友", "我") }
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

        /** Sends [text] to the other member, or into another conversation ([conv], a group's), a reply to [quoted] if given. */
        fun text(clientMsgId: String, text: String, quoted: String? = null, conv: Int = convId) =
            message(clientMsgId, 0, """{"text":"$text"}""", quoted, conv)

        /** Sends a message of [msgType] with [content] (a JSON object), as [text] does. */
        fun message(clientMsgId: String, msgType: Int, content: String, quoted: String? = null, conv: Int = convId) =
            send("""{"type":1,"client_msg_id":"$clientMsgId","conv_id":$conv,"conv_type":0,"msg_type":$msgType,"content":$content,"quoted_msg_id":${quoted?.let { "\"$it\"" }}}""")

        /** Reports [msgId] read, in Bob and Alice's conversation or another ([conv], a group's). */
        fun read(msgId: String, conv: Int = convId) = send("""{"type":101,"conv_id":$conv,"conv_type":0,"last_read_msg_id":"$msgId"}""")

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
}
