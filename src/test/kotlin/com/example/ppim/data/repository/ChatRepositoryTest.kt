/*
 * Tests ChatRepository's socket-driven behaviour against a MockWebServer that plays the backend.
 * The server answers the ticket, bindings, sync and conversation calls, upgrades /ppim/ws to a
 * WebSocket, and records every path and every client frame. setUp builds the stack around one
 * logged-in user 7, and frames travel as plain JSON that the dispatcher parses directly. Each test
 * calls live to connect and seed conversation 1, then pushes frames through the captured server
 * socket or straight into WsEventCollector, and waits for database or sequence state to change.
 * The cases cover send acks, timeouts and retries, a sequence gap that forces a sync, and events
 * addressed to another account or epoch.
 */
package com.example.ppim.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    /**
     * Client frames in arrival order; nextFrame consumes them.
     */
    private val frames = LinkedBlockingQueue<JsonObject>()
    /**
     * Every request path is kept so a test can check that a sync call was made.
     */
    private val paths = LinkedBlockingQueue<String>()
    /**
     * Written on the server's socket thread in onOpen and read on the test thread, hence Volatile.
     */
    @Volatile private var socket: WebSocket? = null
    /** GET user/sync answers by last_seq. */
    private val syncPages = mutableMapOf<Long, String>()
    private lateinit var accounts: AccountManager
    private lateinit var db: DatabaseProvider
    private lateinit var ws: WsManager
    private lateinit var repo: ChatRepository
    private lateinit var owner: AccountEpochSnapshot

    /**
     * Wraps data in the API envelope with code 0.
     */
    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}""")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The path includes the query string, which is why list routes are matched by a
                // prefix ending in '?'.
                val path = request.path.orEmpty()
                paths.put(path)
                return when {
                    path == "/ppim/auth/ws-ticket" -> ok("""{"ticket":"t"}""")
                    path == "/ppim/auth/bindings" -> ok("""{"phone":{"is_bound":false}}""")
                    path.startsWith("/ppim/ws?") -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            frames.put(JsonParser.parseString(text).asJsonObject)
                        }
                        // Answers the client's close with the same code so the close handshake
                        // completes.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(code, null)
                        }
                    })
                    path.startsWith("/ppim/user/sync") -> {
                        val lastSeq = request.requestUrl!!.queryParameter("last_seq")!!.toLong()
                        // A seq with no seeded page gets an empty page whose current_max_seq
                        // equals the requested seq.
                        ok(syncPages[lastSeq] ?: """{"items":[],"current_max_seq":$lastSeq,"has_more":false}""")
                    }
                    path.startsWith("/ppim/conversations?") -> ok(
                        """[{"id":1,"conv_type":0,"name":"Bob","peer_id":8,"group_id":null,"last_msg_preview":"hi",
                           "last_msg_time":1000,"last_msg_id":"100","unread_count":1,"is_pinned":false,
                           "recent_messages":[${message("100", 8, "hi")}]}]"""
                    )
                    else -> ok("null")
                }
            }
        }
        server.start()
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        // Logs in user 7 with token-7; every DAO lookup below uses owner id 7.
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        owner = accounts.getAccountEpochSnapshot()!!
        db = DatabaseProvider(context, accounts)
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        repo = ChatRepository(
            factory, db, ws, accounts, AuthRepository(context, factory, accounts, ws), Gson(), NotificationHelper(context),
            AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
        )
    }

    @After
    fun tearDown() {
        ws.disconnect()
        ws.scope.cancel()
        repo.scope.cancel()
        server.shutdown()
    }

    /**
     * created_at is ten times the id, so id 601 gives 6010. The client_msg_id field is appended
     * only when one is passed.
     */
    private fun message(id: String, sender: Int, text: String, clientMsgId: String? = null) =
        """{"id":"$id","conv_id":1,"sender_id":$sender,"msg_type":0,"content":{"text":"$text"},"created_at":${id.toLong() * 10},
           "sender_info":{"nickname":"n$sender"}${clientMsgId?.let { ""","client_msg_id":"$it"""" } ?: ""}}"""

    /**
     * Polls every 20 ms for up to 10 seconds, running the condition inside runBlocking.
     */
    private fun await(condition: suspend () -> Boolean) = runBlocking {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    /**
     * Frames of other types are dropped. The whole frame is returned, so callers read
     * client_msg_id at its top level.
     */
    private fun nextFrame(type: Int): JsonObject {
        while (true) {
            val frame = frames.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no frame of type $type")
            if (frame["type"].asInt == type) return frame
        }
    }

    /** Seeds conversation 1, connects the socket and observes it, as a warm start leaves things. */
    private fun live() = runBlocking {
        repo.startWsObservation()
        ws.connect()
        // Connecting runs the unread reconciliation the login requested; the seeded row comes after it.
        await {
            // A null reconciliation version is taken as the reconciliation having finished, and
            // only then is the row inserted.
            socket != null && ws.connectionState.value == WsManager.ConnectionState.CONNECTED &&
                accounts.unreadReconciliationVersion(7, owner.epoch) == null
        }
        db.conversationDao().insertConversation(
            ConversationEntity(id = 1, ownerId = 7, type = 0, name = "Bob", peerId = 8, lastMsgPreview = "x", lastMsgTime = 0,
                lastMsgId = "300", unreadCount = 0, isPinned = false)
        )
    }

    /**
     * Null when user 7 has no row with that id, as happens to a client id once its row moves to
     * the server id.
     */
    private fun status(id: String) = runBlocking { db.messageDao().getMessageById(id, 7)?.status }

    @Test
    fun aSentMessageGoesPendingThenSentOnAckFailedOnTimeoutAndRetries() {
        live()
        runBlocking { repo.sendMessage(owner, 1, 0, "hello") }
        val cid = nextFrame(1)["client_msg_id"].asString
        // Before any ack, the message is stored under its client id with status SENDING.
        assertEquals(MessageStatus.SENDING, status(cid))

        // An ack with code 0 maps the client id to server id 500. The row moves to that id, so the
        // lookup by client id turns null.
        socket!!.send("""{"type":3,"data":{"code":0,"client_msg_id":"$cid","msg_id":"500","created_at":5000}}""")
        await { status("500") == MessageStatus.SENT }
        assertNull(status(cid))

        // A 200 ms timeout lets the unanswered send reach FAILED quickly.
        repo.messageSendTimeoutMillis = 200
        runBlocking { repo.sendMessage(owner, 1, 0, "lost") }
        val lost = nextFrame(1)["client_msg_id"].asString
        await { status(lost) == MessageStatus.FAILED }

        // The retry resends under the same client id and sets the row back to SENDING.
        runBlocking { repo.retryMessage(owner, lost, 1, 0) }
        assertEquals(lost, nextFrame(1)["client_msg_id"].asString)
        assertEquals(MessageStatus.SENDING, status(lost))
        socket!!.send("""{"type":3,"data":{"code":0,"client_msg_id":"$lost","msg_id":"501","created_at":5010}}""")
        await { status("501") == MessageStatus.SENT }
    }

    @Test
    fun aGapInTheTimelineSequenceTriggersAGapSync() {
        // The local sequence starts at 5, and the page for last_seq 5 holds seqs 6 and 7.
        assertTrue(accounts.advanceLastSyncedSeq(5, 7, owner.epoch))
        syncPages[5] = """{"items":[
            {"seq":6,"type":2,"created_at":1,"data":${message("601", 8, "six")}},
            {"seq":7,"type":2,"created_at":1,"data":${message("701", 8, "seven")}}],"current_max_seq":7,"has_more":false}"""
        live()

        // Seq 8 after 5 leaves 6 and 7 missing, so the last synced seq can only reach 8 once the
        // repository has called user/sync from 5.
        socket!!.send("""{"type":2,"seq":8,"data":${message("801", 8, "eight")}}""")

        await { accounts.getLastSyncedSeq(7) == 8L }
        assertTrue(paths.any { it.startsWith("/ppim/user/sync?last_seq=5") })
        // All three messages land in conversation 1 newest first, by created_at 8010, 7010 and
        // 6010.
        assertEquals(listOf("801", "701", "601"), runBlocking { db.messageDao().getRecentMessages(1, 7, 3).map { it.id } })
    }

    @Test
    fun anEventForAnotherAccountOrEpochIsDropped() = runBlocking {
        live()
        // Emitting into WsEventCollector directly bypasses the socket, so the envelope's account
        // and epoch can be chosen freely.
        val collector = WsEventCollector(repo)
        val generation = ws.socketGeneration.value()
        fun event(id: String, seq: Long) = JsonParser.parseString("""{"type":2,"seq":$seq,"data":${message(id, 8, id)}}""").asJsonObject

        // One envelope carries the previous epoch for user 7 and the other the current epoch for
        // user 9; neither may store a message or move the sequence.
        collector.emit(WsManager.WsEventEnvelope(event("901", 1), generation, 7, owner.epoch - 1))
        collector.emit(WsManager.WsEventEnvelope(event("902", 1), generation, 9, owner.epoch))
        assertNull(db.messageDao().getMessageById("901", 7))
        assertNull(db.messageDao().getMessageById("902", 7))
        assertEquals(0L, accounts.getLastSyncedSeq(7))

        // The same kind of event with matching account and epoch is stored, so the drops above
        // came from the envelope fields alone.
        collector.emit(WsManager.WsEventEnvelope(event("903", 1), generation, 7, owner.epoch))
        assertEquals("903", db.messageDao().getMessageById("903", 7)?.id)
    }
}
