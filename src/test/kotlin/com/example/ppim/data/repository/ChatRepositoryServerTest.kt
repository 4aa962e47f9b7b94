/*
 * Runs a two-account exchange on the StubServer. One account goes through ChatRepository and
 * WsManager as the app does. The other drives a raw OkHttp WebSocket, and its frames are sealed
 * and opened with its own session key. The peer registers first and captures its ticket and cipher
 * snapshot, because the later registration reconfigures the shared cipher and account store.
 * Frames the peer receives are decrypted into bobFrames and filtered by type in bobFrame, while
 * await polls database and account state until the app side catches up. The test checks delivery,
 * the SENT status, a stored incoming message and a read report that clears the pending list.
 */
package com.example.ppim.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.Resource
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two accounts on the stub server: Alice through ChatRepository and WsManager, Bob on a socket of his own (his
 * ticket asked for through the app's API while he was logged in, his frames sealed with that session's key).
 */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryServerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    /**
     * Filled on the socket listener thread and drained by bobFrame on the test thread, so the
     * queue is a blocking one.
     */
    private val bobFrames = LinkedBlockingQueue<JsonObject>()
    private lateinit var bobSocket: WebSocket
    private lateinit var repo: ChatRepository

    @After
    fun tearDown() {
        // The lateinit checks let tearDown run even when the test failed before the socket or
        // repository existed.
        if (::bobSocket.isInitialized) bobSocket.close(1000, null)
        if (::repo.isInitialized) repo.scope.cancel()
        app.close()
        server.shutdown()
    }

    /**
     * Polls every 20 ms for up to 10 seconds; runBlocking lets the condition call suspending DAO
     * functions.
     */
    private fun await(condition: suspend () -> Boolean) = runBlocking {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    /**
     * Frames of other types are consumed and lost to later calls. Each poll waits up to 10
     * seconds, and only the data object is returned.
     */
    private fun bobFrame(type: Int): JsonObject {
        while (true) {
            val frame = bobFrames.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("Bob got no frame of type $type")
            if (frame["type"].asInt == type) return frame["data"].asJsonObject
        }
    }

    @Test
    fun twoAccountsExchangeMessagesAndReadReports() = runBlocking {
        val bob = app.register("bob00001", "Bob", "secret123", "13800000002")
        // The ticket is requested while the peer is the signed-in account, so it belongs to that
        // account.
        val ticket = app.factory.getWsTicketApiService(BackendRouteHolder.apiBaseUrl).getWsTicket().data!!.ticket
        // Taken now because the second register replaces the cipher's session; the peer's socket
        // keeps using this key.
        val bobSession = app.cipher.snapshot()!!
        fun seal(frame: String) = app.cipher.encrypt(frame.toByteArray(), bobSession.encKey)
        bobSocket = OkHttpClient().newWebSocket(
            Request.Builder().url("ws://127.0.0.1:${server.port}/ppim/ws?ticket=$ticket").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    bobFrames.put(JsonParser.parseString(String(app.cipher.decrypt(text, bobSession.encKey))).asJsonObject)
                }
            },
        )

        val alice = app.register("alice001", "Alice", "secret123", "13800000003")
        // The epoch snapshot ties sendMessage and the pending read-report lookup to this login.
        val owner = app.accounts.getAccountEpochSnapshot()!!
        val db = DatabaseProvider(context, app.accounts)
        repo = app.chatRepository(db)
        repo.startWsObservation()
        app.ws.connect()
        await { app.ws.connectionState.value == WsManager.ConnectionState.CONNECTED }

        // The cast fails the test if startConversation returns anything but Success; the data
        // holds the conversation id and type.
        val (convId, convType) = (repo.startConversation(peerId = bob.id) as Resource.Success).data!!
        repo.sendMessage(owner, convId, convType, "hello Bob")

        // The delivered message's id is the server id, which is then used to find the sender's own
        // row.
        val delivered = bobFrame(2)
        assertEquals("hello Bob", delivered["content"].asJsonObject["text"].asString)
        assertEquals(alice.id, delivered["sender_id"].asInt)
        assertEquals(convId, delivered["conv_id"].asInt)
        val aliceMsgId = delivered["id"].asString
        // The sender's row is looked up under the server id and must reach SENT.
        await { db.messageDao().getMessageById(aliceMsgId, alice.id!!)?.status == MessageStatus.SENT }

        // The peer sends a type 1 frame and expects a type 3 receipt with code 0 and the assigned
        // msg_id.
        bobSocket.send(seal("""{"type":1,"client_msg_id":"b-1","conv_id":$convId,"conv_type":0,"msg_type":0,"content":{"text":"hi Alice"}}"""))
        val receipt = bobFrame(3)
        assertEquals(0, receipt["code"].asInt)
        val bobMsgId = receipt["msg_id"].asString
        // The stored content is the raw JSON text of the content object.
        await { db.messageDao().getMessageById(bobMsgId, alice.id!!)?.content == """{"text":"hi Alice"}""" }

        repo.markAsRead(convId, convType, bobMsgId)
        // The read report reaches the peer as type 102 carrying last_read_msg_id, after which the
        // account's pending reports for this epoch empty.
        assertEquals(bobMsgId, bobFrame(102)["last_read_msg_id"].asString)
        await { app.accounts.getPendingReadReports(alice.id!!, owner.epoch).isEmpty() }
    }
}
