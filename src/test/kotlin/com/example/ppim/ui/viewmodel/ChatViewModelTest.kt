package com.example.ppim.ui.viewmodel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.awaitOnMainLooper
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.local.SystemNoticeManager
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.OssUploader
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.data.repository.FavoriteRepository
import com.example.ppim.data.repository.FileRepository
import com.example.ppim.data.repository.GroupRepository
import com.example.ppim.data.repository.MessageStatus
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.ActiveConversationTracker
import com.example.ppim.util.AppLifecycleObserver
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val frames = LinkedBlockingQueue<JsonObject>()
    /** Method and path of every request other than the socket's. */
    private val requests = LinkedBlockingQueue<String>()
    @Volatile private var socket: WebSocket? = null
    private lateinit var accounts: AccountManager
    private lateinit var db: DatabaseProvider
    private lateinit var ws: WsManager
    private lateinit var chat: ChatRepository
    private lateinit var vm: ChatViewModel

    private fun ok(data: String) = MockResponse().setBody("""{"code":0,"msg":"ok","data":$data}""")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (!path.startsWith("/ppim/ws?")) requests.put("${request.method} $path")
                return when {
                    path == "/ppim/auth/ws-ticket" -> ok("""{"ticket":"t"}""")
                    path.startsWith("/ppim/ws?") -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            frames.put(JsonParser.parseString(text).asJsonObject)
                        }
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(code, null)
                        }
                    })
                    path.startsWith("/ppim/user/sync") -> ok("""{"items":[],"current_max_seq":0,"has_more":false}""")
                    path == "/ppim/files/sts" -> ok(
                        """{"files":[{"file_id":41,"storage_key":"messages/k41.txt"}],"access_key_id":"a","access_key_secret":"s",
                           "security_token":"t","region":"r","bucket":"media","endpoint":"http://127.0.0.1:${server.port}"}"""
                    )
                    request.method == "PUT" -> MockResponse().setHeader("ETag", "\"e\"")
                    else -> ok("null")
                }
            }
        }
        server.start()
        pointBackendRouteAt(context, server)
        val cipher = SessionCipher()
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        db = DatabaseProvider(context, accounts)
        val factory = DynamicRetrofitFactory(OkHttpClient(), OkHttpClient())
        ws = WsManager(context, accounts, Gson(), factory, cipher, RouteSwitchManager(context), NetworkStatusSignals())
        chat = ChatRepository(
            factory, db, ws, accounts, AuthRepository(context, factory, accounts, ws), Gson(), NotificationHelper(context),
            AppLifecycleObserver(accounts, { ws }, JPushInitializer(context, PrivacyConsentManager(context))),
            ActiveConversationTracker(), ConfigManager(context), NetworkStatusSignals(), SystemNoticeManager(context, accounts),
        )
        vm = ChatViewModel(
            chat, FileRepository(factory, OssUploader(context), accounts, ConfigManager(context), context),
            GroupRepository(factory, db, accounts), FavoriteRepository(factory, accounts), accounts, ConfigManager(context),
            ActiveConversationTracker(), NotificationHelper(context), context,
        )
    }

    @After
    fun tearDown() {
        ws.disconnect()
        ws.scope.cancel()
        chat.scope.cancel()
        server.shutdown()
    }

    private fun status(id: String) = runBlocking { db.messageDao().getMessageById(id, 7)?.status }

    @Test
    fun aFileMessageIsUploadedThenSentAndAcked() {
        runBlocking { chat.startWsObservation() }
        ws.connect()
        awaitOnMainLooper(10_000) { socket != null && ws.connectionState.value == WsManager.ConnectionState.CONNECTED }
        val file = File(context.cacheDir, "a.txt").apply { writeText("hello") }

        vm.sendFilesMessage(1, 0, listOf(file), listOf("notes.txt"))

        var frame: JsonObject? = null
        awaitOnMainLooper(10_000) { frame = frames.poll()?.takeIf { it["type"].asInt == 1 } ?: frame; frame != null }
        val item = frame!!["content"].asJsonObject["items"].asJsonArray[0].asJsonObject
        assertEquals("messages/k41.txt", item["storage_key"].asString)
        assertEquals("notes.txt", item["name"].asString)
        val seen = requests.toList()
        assertTrue(seen.toString(), seen.any { it.startsWith("PUT ") && it.contains("messages/k41.txt") })
        assertTrue(seen.toString(), "POST /ppim/files/commit" in seen)

        val cid = frame!!["client_msg_id"].asString
        assertEquals(MessageStatus.SENDING, status(cid))
        socket!!.send("""{"type":3,"data":{"code":0,"client_msg_id":"$cid","msg_id":"600","created_at":6000}}""")
        awaitOnMainLooper(10_000) { status("600") == MessageStatus.SENT }
    }

    @Test
    fun aReplyGoesOutWithItsQuoteThenTurnsSentOnTheReceipt() {
        runBlocking { chat.startWsObservation() }
        ws.connect()
        awaitOnMainLooper(10_000) { socket != null && ws.connectionState.value == WsManager.ConnectionState.CONNECTED }
        vm.startReply(MessageEntity(
            id = "500", ownerId = 7, convId = 1, seq = 1, senderId = 8, senderNickname = "peer", receiverId = 7,
            content = """{"text":"lunch?"}""", type = 0, timestamp = 1000, isFromMe = false, status = MessageStatus.SENT
        ))

        vm.sendMessage(1, 0, "yes")

        var frame: JsonObject? = null
        awaitOnMainLooper(10_000) { frame = frames.poll()?.takeIf { it["type"].asInt == 1 } ?: frame; frame != null }
        assertEquals("yes", frame!!["content"].asJsonObject["text"].asString)
        assertEquals("500", frame!!["quoted_msg_id"].asString)
        assertEquals(null, vm.replyingTo.value)
        val cid = frame!!["client_msg_id"].asString
        assertEquals(MessageStatus.SENDING, status(cid))
        assertTrue(runBlocking { db.messageDao().getMessageById(cid, 7) }!!.quotedSnapshot!!.contains("lunch?"))
        socket!!.send("""{"type":3,"data":{"code":0,"client_msg_id":"$cid","msg_id":"601","created_at":6100}}""")
        awaitOnMainLooper(10_000) { status("601") == MessageStatus.SENT }
    }
}
