package com.example.ppim

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.stubserver.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/**
 * A group's chat from the start (J20 in a group, J23): MainActivity under IMApplication against the stub server,
 * as Alice, whose group with Bob was made through the API; Bob is a bare socket of his own on the same server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class GroupChatJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server = StubServer().start()
        pointBackendRouteAt(context, server.port)
        // The long-press menu is a popup, which runs frames forever unless the Choreographer is paused.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun aGroupsChatOpensFromTheGroupSendsATextAndListsWhoReadIt() {
        PrivacyConsentManager(context).accept()
        val bob = StubServerApp(context, server).run {
            val bob = register("bob00001", "Bob", "secret123", "13800000002")
            register("alice001", "Alice", "secret123", "13800000001")
            val made = runBlocking { factory.resolveApiService().createGroup(mapOf("name" to "周末爬山", "group_in" to listOf(bob.id!!))) }
            assertEquals(0, made.code)
            close()
            bob
        }
        val bobsPhone = BarePhone(server.port, bob.access_token!!)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.awaitTexts("消息", "朋友", "我")
        activity.click("朋友")
        activity.awaitTexts("我的群聊")
        activity.click("我的群聊")
        activity.awaitTexts("周末爬山")
        activity.click("周末爬山")
        activity.awaitTexts("发起聊天")
        activity.click("发起聊天")
        activity.awaitTexts("Bob 加入了群聊") // the group's system message, in its chat

        activity.type("chat_input", "几点集合？")
        activity.awaitTexts("几点集合？")
        activity.click("发送")
        // Bob's socket gets it from Alice (frame 2) and he reports it read (101).
        fun JsonObject.isTheText() = this["type"].asInt == 2 && this["data"].asJsonObject["content"].asJsonObject["text"]?.asString == "几点集合？"
        activity.awaitScreen { bobsPhone.frames.any { it.isTheText() } }
        val got = bobsPhone.frames.first { it.isTheText() }["data"].asJsonObject
        assertEquals("Alice", got["sender_info"].asJsonObject["nickname"].asString)
        bobsPhone.send(JsonObject().apply { addProperty("type", 101); add("conv_id", got["conv_id"]); add("last_read_msg_id", got["id"]) })
        activity.awaitScreen { bobsPhone.frames.any { it["type"].asInt == 104 } } // the server took his read position

        longClick("几点集合？")
        activity.awaitScreen { anyWindowShows("详情") }
        clickOnAnyWindow("详情")
        activity.awaitTexts("1 人已读", "Bob")
        bobsPhone.close()
    }
}

/**
 * A second person's phone, as bare as the protocol allows: a session of its own, a socket ticket for [token], and
 * the socket, whose frames go sealed with the session's key both ways; what arrives waits in [frames].
 */
private class BarePhone(port: Int, token: String) {
    private val http = OkHttpClient()
    private val cipher = SessionCipher()
    val frames = LinkedBlockingQueue<JsonObject>()
    private val socket: WebSocket

    init {
        val base = "http://127.0.0.1:$port/ppim"
        val session = data(http.newCall(Request.Builder().url("$base/session-init").post("""{"device_id":"bare-phone"}""".toRequestBody()).build()).execute().body!!.string())
        cipher.configure(session["session_id"].asString, session["session_key"].asString)
        val key = cipher.snapshot()!!.encKey
        val sealed = http.newCall(
            Request.Builder().url("$base/auth/ws-ticket").post(cipher.encrypt("{}".toByteArray(), key).toRequestBody())
                .header("X-Session-Id", cipher.snapshot()!!.sessionId).header("X-Encrypted", "1").header("Authorization", "Bearer $token").build()
        ).execute().body!!.string()
        val ticket = data(String(cipher.decrypt(sealed, key)))["ticket"].asString
        socket = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:$port/ppim/ws?ticket=$ticket").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                frames.put(JsonParser.parseString(String(cipher.decrypt(text, key))).asJsonObject)
            }
        })
    }

    fun send(frame: JsonObject) = socket.send(cipher.encrypt(frame.toString().toByteArray(), cipher.snapshot()!!.encKey))

    fun close() = socket.close(1000, null)

    private fun data(envelope: String) = JsonParser.parseString(envelope).asJsonObject["data"].asJsonObject
}
