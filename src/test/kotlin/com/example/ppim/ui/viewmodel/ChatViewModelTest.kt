/*
 * Sends from ChatViewModel as Alice over the stub server and checks two things: what Bob's own
 * WebSocket receives, decrypted with his session key, and what Alice's database then holds.
 * Properties initialize in declaration order. Bob registers, his session is snapshotted, and his
 * socket opens with a ticket fetched right after his registration. Then Alice registers, and her
 * repositories, view model and conversation with Bob are built.
 */
package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.StubServerApp
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.FavoriteRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.data.repository.MessageStatus
import com.example.ppim.data.repository.PublicConfigRepository
import com.example.ppim.stubserver.StubServer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.Resource
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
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

/** Alice sends from ChatViewModel on the stub server; Bob reads on a socket of his own. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val app = StubServerApp(context, server)
    private val bob = app.register("bob00001", "Bob", "secret123", "13800000002")
    /**
     * Taken right after Bob registers and before Alice does. Its encKey decrypts every frame Bob's
     * socket receives.
     */
    private val bobSession = app.cipher.snapshot()!!
    private val bobFrames = LinkedBlockingQueue<JsonObject>()
    private val bobSocket: WebSocket = runBlocking {
        val ticket = app.factory.getWsTicketApiService(BackendRouteHolder.apiBaseUrl).getWsTicket().data!!.ticket
        OkHttpClient().newWebSocket(
            Request.Builder().url("ws://127.0.0.1:${server.port}/ppim/ws?ticket=$ticket").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Each text frame is decrypted with Bob's key, parsed as a JSON object and
                    // queued for deliveredToBob.
                    bobFrames.put(JsonParser.parseString(String(app.cipher.decrypt(text, bobSession.encKey))).asJsonObject)
                }
            },
        )
    }
    private val alice = app.register("alice001", "Alice", "secret123", "13800000003")
    private val db = DatabaseProvider(context, app.accounts)
    private val chat = app.chatRepository(db)
    private val vm = ChatViewModel(
        chat, FileRepository(app.factory, OssUploader(context), app.accounts, ConfigManager(context), context),
        GroupRepository(app.factory, db, app.accounts), FavoriteRepository(app.factory, app.accounts), app.accounts, ConfigManager(context),
        ActiveConversationTracker(), NotificationHelper(context), context,
    )
    private val convId = runBlocking {
        // Loads the public config, then starts observing the socket before connecting it, then
        // opens the conversation with Bob. The first value of the success pair is the conversation
        // id.
        PublicConfigRepository(app.publicApi, ConfigManager(context)).ensureLoaded().getOrThrow()
        chat.startWsObservation()
        app.ws.connect()
        (chat.startConversation(peerId = bob.id) as Resource.Success).data!!.first
    }

    @After
    fun tearDown() {
        bobSocket.close(1000, null)
        chat.scope.cancel()
        app.close()
        server.shutdown()
    }

    /** The next message Bob is delivered whose content [matches]. */
    private fun deliveredToBob(matches: (JsonObject) -> Boolean): JsonObject {
        var found: JsonObject? = null
        awaitOnMainLooper(10_000) {
            // poll takes at most one frame per pass. Frames whose type is not 2, or whose content
            // fails matches, are dropped, and once found is set it is kept.
            found = found ?: bobFrames.poll()?.takeIf { it["type"].asInt == 2 }?.get("data")?.asJsonObject?.takeIf { matches(it["content"].asJsonObject) }
            found != null
        }
        return found!!
    }

    /**
     * Alice's local copy of a message, or null while it is not stored.
     */
    private fun stored(id: String) = runBlocking { db.messageDao().getMessageById(id, alice.id!!) }

    private fun connected() = awaitOnMainLooper(10_000) { app.ws.connectionState.value == WsManager.ConnectionState.CONNECTED }

    /** A file is uploaded (STS, OSS, commit), then sent; Bob gets its key and name, and Alice's copy turns sent. */
    @Test
    fun aFileMessageIsUploadedThenSentAndDelivered() {
        connected()
        val file = File(context.cacheDir, "a.txt").apply { writeText("hello") }

        // The display name notes.txt is sent instead of the file's own name, a.txt.
        vm.sendFilesMessage(convId, 0, listOf(file), listOf("notes.txt"))

        val delivered = deliveredToBob { it.has("items") }
        val item = delivered["content"].asJsonObject["items"].asJsonArray[0].asJsonObject
        assertEquals("notes.txt", item["name"].asString)
        // The storage_key in Bob's copy fetches the uploaded bytes back from the stub server's
        // /files path.
        val download = Request.Builder().url("http://127.0.0.1:${server.port}/files/${item["storage_key"].asString}").build()
        assertEquals("hello", OkHttpClient().newCall(download).execute().body!!.string())
        // Alice's copy is looked up by the id Bob received, and it must reach SENT.
        awaitOnMainLooper(10_000) { stored(delivered["id"].asString)?.status == MessageStatus.SENT }
    }

    /** A reply goes out quoting Bob's message: Bob gets the quote, and Alice's sent copy names it. */
    @Test
    fun aReplyGoesOutWithItsQuote() {
        connected()
        // Bob sends a type 1 text frame in the same conversation, encrypted with his key, so that
        // Alice has a message to quote.
        val frame = """{"type":1,"client_msg_id":"b-1","conv_id":$convId,"conv_type":0,"msg_type":0,"content":{"text":"lunch?"}}"""
        bobSocket.send(app.cipher.encrypt(frame.toByteArray(), bobSession.encKey))
        var quoted: MessageEntity? = null
        awaitOnMainLooper(10_000) {
            // Only the latest message is read, and it counts once it is not Alice's own.
            quoted = runBlocking { db.messageDao().getRecentMessages(convId, alice.id!!, 1) }.firstOrNull { !it.isFromMe }
            quoted != null
        }
        vm.startReply(quoted!!)

        vm.sendMessage(convId, 0, "yes")

        val delivered = deliveredToBob { it["text"]?.asString == "yes" }
        assertEquals(quoted!!.id, delivered["quoted_msg_id"].asString)
        // Sending clears the reply target.
        assertEquals(null, vm.replyingTo.value)
        awaitOnMainLooper(10_000) { stored(delivered["id"].asString)?.status == MessageStatus.SENT }
        // The quote is also kept on Alice's stored copy.
        assertEquals(quoted!!.id, stored(delivered["id"].asString)!!.quotedMsgId)
    }
}
