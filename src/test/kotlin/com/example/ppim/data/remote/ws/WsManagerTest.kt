/*
 * Drives WsManager against a MockWebServer whose dispatcher issues tickets on POST
 * /ppim/auth/ws-ticket and upgrades /ppim/ws? requests to a ServerSide socket. Volatile flags
 * change how the server behaves in each test. Blocking queues capture socket paths, opened
 * sockets, and the events and upgrade notices the manager emits through its flows. Each test
 * starts from a stored route and a login saved for user 7. tearDown stops the collectors,
 * disconnects, cancels the manager's scope and then shuts the server down.
 */
package com.example.ppim.data.remote.ws

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountManager
import com.example.ppim.stubs.keystore.AndroidKeyStoreStandIn
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.pointBackendRouteAt
import com.example.ppim.util.NotificationHelper
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WsManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = MockWebServer()
    private val cipher = SessionCipher()
    /**
     * Counts tickets actually issued, and the count is also the ticket's suffix, so successful
     * tickets are t-1, t-2 and so on in order.
     */
    private val tickets = AtomicInteger()
    private val wsPaths = LinkedBlockingQueue<String>()
    private val sockets = LinkedBlockingQueue<ServerSide>()
    private val events = LinkedBlockingQueue<WsManager.WsEventEnvelope>()
    private val upgrades = LinkedBlockingQueue<ClientUpgradeEvent>()
    private val collectors = CoroutineScope(Dispatchers.IO)
    @Volatile private var failTickets = 0
    /**
     * This is a one-shot flag: the next upgrade gets a 401 and the flag is cleared.
     */
    @Volatile private var rejectUpgradeWith401 = false
    /**
     * Each ServerSide captures this value when its socket is upgraded, so changing it later
     * affects only sockets opened afterwards. A null value means frames travel as plain text.
     */
    @Volatile private var serverKey: SecretKey? = null
    private lateinit var accounts: AccountManager
    private lateinit var ws: WsManager

    /** 服务端的一条 WebSocket：按会话密钥解密收到的帧，回应心跳。 */
    private inner class ServerSide(private val key: SecretKey?) : WebSocketListener() {
        /**
         * This is assigned in onOpen before the side is put on sockets, so tests that take a side
         * from that queue can use it safely.
         */
        lateinit var socket: WebSocket
        val frames = LinkedBlockingQueue<JsonObject>()
        /**
         * This is counted down in onClosed once the close handshake finishes.
         */
        val closed = CountDownLatch(1)
        @Volatile var answerHeartbeats = true
        /**
         * This hook runs before the server answers a close, which lets a test push one more frame
         * on a socket that is closing.
         */
        @Volatile var onClosing: (WebSocket) -> Unit = {}

        /**
         * The frame is encrypted with the captured session key when there is one, and otherwise
         * sent as plain JSON.
         */
        fun send(json: String) = socket.send(key?.let { cipher.encrypt(json.toByteArray(), it) } ?: json)

        /** 下一条 [type] 帧（跳过其他类型）。 */
        fun next(type: Int): JsonObject {
            while (true) {
                // Each wait lasts up to 5 seconds per frame. Frames of other types are consumed
                // and discarded, so a later call cannot see them.
                val frame = frames.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no frame of type $type")
                if (frame["type"].asInt == type) return frame
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            sockets.put(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Incoming text is decrypted with the captured key before parsing, and plain text is
            // parsed directly.
            val frame = JsonParser.parseString(key?.let { String(cipher.decrypt(text, it)) } ?: text).asJsonObject
            frames.put(frame)
            // A type -1 heartbeat is echoed back unless answerHeartbeats has been turned off.
            if (frame["type"].asInt == -1 && answerHeartbeats) send("""{"type":-1}""")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            onClosing(webSocket)
            // Returning the client's close code completes the handshake, so onClosed fires and
            // closed is released.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed.countDown()
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        CrashManager.initialize(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                return when {
                    request.method == "POST" && path == "/ppim/auth/ws-ticket" ->
                        if (failTickets > 0) {
                            failTickets--
                            MockResponse().setBody("""{"code":500,"msg":"busy","data":null}""")
                        } else {
                            // Only successful tickets call incrementAndGet, so a failed request
                            // does not use up a number.
                            MockResponse().setBody("""{"code":0,"msg":"ok","data":{"ticket":"t-${tickets.incrementAndGet()}"}}""")
                        }
                    // The recorded path includes the query, so tests can check which ticket each
                    // socket used.
                    path.startsWith("/ppim/ws?") -> {
                        wsPaths.put(path)
                        if (rejectUpgradeWith401) {
                            rejectUpgradeWith401 = false
                            MockResponse().setResponseCode(401)
                        } else {
                            // The socket is built with the serverKey current at upgrade time.
                            MockResponse().withWebSocketUpgrade(ServerSide(serverKey))
                        }
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        // 与应用相同的途径：已存线路指向本地服务
        pointBackendRouteAt(context, server)
        accounts = AccountManager(context, cipher, NotificationHelper(context))
        // The login is saved for user 7, which is why delivered events carry ownerUserId 7.
        accounts.saveLoginInfo("token-7", 7, "u7", "n7", 0)
        ws = WsManager(
            context, accounts, Gson(), DynamicRetrofitFactory(OkHttpClient(), OkHttpClient()), cipher,
            RouteSwitchManager(context), NetworkStatusSignals()
        )
        // UNDISPATCHED starts collecting immediately, so both collectors are subscribed before
        // setUp returns and any test connects.
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { ws.events.collect { events.put(it) } }
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { ws.clientUpgradeEvent.collect { upgrades.put(it) } }
    }

    @After
    fun tearDown() {
        // Collectors stop first, so events produced during disconnect do not land in the queues,
        // and the server goes last, after the manager stops using it.
        collectors.cancel()
        ws.disconnect()
        ws.scope.cancel()
        server.shutdown()
    }

    /**
     * Polls the condition every 20 ms and fails after 5 seconds.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met")
            Thread.sleep(20)
        }
    }

    /**
     * Returns only after the server has an open socket and the manager reports CONNECTED, so tests
     * can send on the socket right away.
     */
    private fun connected(): ServerSide {
        ws.connect()
        val side = sockets.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no socket")
        await { ws.connectionState.value == WsManager.ConnectionState.CONNECTED }
        return side
    }

    @Test
    fun connectsWithATicketAndDeliversEventsAcksAndUpgrades() {
        ws.updateAppState("background")
        val side = connected()
        // The first ticket issued is t-1, and it is passed in the upgrade query.
        assertEquals("/ppim/ws?ticket=t-1", wsPaths.poll())
        // 断线期间记住的前后台状态在连上后补发
        assertEquals("background", side.next(WsManager.APP_STATE_TYPE)["state"].asString)

        side.send("""{"type":2,"seq":5,"data":{"conv_id":1}}""")
        val event = events.poll(5, TimeUnit.SECONDS)!!
        assertEquals(7, event.ownerUserId)
        // An event from the live socket belongs to the current generation.
        assertTrue(ws.isCurrentEventGeneration(event.socketGeneration))
        assertEquals(1, event.json["data"].asJsonObject["conv_id"].asInt)
        // The type -10 frame acknowledges the delivered seq 5.
        assertEquals(5, side.next(-10)["seq"].asLong)
        // 重复或更旧的 seq 不再 ACK
        side.send("""{"type":2,"seq":5}""")
        side.send("""{"type":2,"seq":4}""")
        side.send("""{"type":2,"seq":6}""")
        // Of 5, 4 and 6, only 6 is newer than 5, so it produces the next ACK.
        assertEquals(6, side.next(-10)["seq"].asLong)

        side.send("""{"type":${WsManager.CLIENT_UPGRADE_TYPE},"data":{"updateType":"force","latestVersion":"2.0.0"}}""")
        val upgrade = upgrades.poll(5, TimeUnit.SECONDS)!!
        assertTrue(upgrade.isValid())
        assertEquals("2.0.0", upgrade.latestVersion)
    }

    @Test
    fun heartbeatsKeepAnAnsweredSocketAndATimeoutReconnects() {
        // The shortened intervals let heartbeats and their timeout happen within the test's waits.
        ws.heartbeatIntervalMs = 1_000
        ws.heartbeatTimeoutMs = 500
        val first = connected()
        assertTrue(first.next(-1).has("ts"))
        assertTrue(first.next(-1).has("ts"))
        // Answered heartbeats keep the first socket, so still only one ticket has been issued.
        assertEquals(1, tickets.get())

        first.answerHeartbeats = false
        // With no replies, the 500 ms heartbeat timeout drops the socket and the manager
        // reconnects with a new ticket.
        assertNotNull(sockets.poll(10, TimeUnit.SECONDS))
        assertEquals(2, tickets.get())
    }

    @Test
    fun reconnectsWithBackOffAfterTheServerDropsTheSocket() {
        val first = connected()
        // The generation is captured before the drop so it can be checked as stale afterwards.
        val generation = ws.socketGeneration.value()
        failTickets = 1
        val droppedAt = System.currentTimeMillis()
        first.socket.close(1001, "going away")

        // 第一次重连取票失败，第二次在 1s + 2s 退避后成功
        assertNotNull(sockets.poll(10, TimeUnit.SECONDS))
        // The threshold sits 100 ms under the 1 s + 2 s of backoff, which leaves slack for timer
        // jitter.
        assertTrue(System.currentTimeMillis() - droppedAt >= 2_900)
        await { ws.connectionState.value == WsManager.ConnectionState.CONNECTED }
        // The failed request did not increment the counter, so the reconnect uses t-2.
        assertEquals("/ppim/ws?ticket=t-2", wsPaths.last())
        // The new socket starts a new generation, so events tagged with the old one no longer
        // count as current.
        assertFalse(ws.isCurrentEventGeneration(generation))
    }

    @Test
    fun closeCode4004EndsTakenOverWithoutReconnecting() {
        val side = connected()
        side.socket.close(4004, "taken over")

        // Close code 4004 makes AccountManager publish this takeover message on logoutEvent.
        await { accounts.logoutEvent.replayCache.contains("您的账号已在其他设备登录") }
        assertEquals(WsManager.ConnectionState.DISCONNECTED, ws.connectionState.value)
        assertNull(sockets.poll(2_500, TimeUnit.MILLISECONDS))
        // No ticket was requested during the 2.5-second wait, which shows no reconnect was
        // attempted.
        assertEquals(1, tickets.get())

        // 被接管的账号重新保存凭证前不再建连
        accounts.saveLoginInfo("token-7b", 7, "u7", "n7", 0)
        ws.connect()
        Thread.sleep(300)
        // connect() alone stays blocked after a takeover, even with new credentials saved.
        assertEquals(1, tickets.get())
        // This call for user 7 lifts the block, so the next connect goes through.
        ws.onLoginCredentialsSaved(7)
        assertNotNull(connected())
    }

    @Test
    fun framesFromAReplacedSocketAreIgnored() {
        val first = connected()
        // 旧 socket 在关闭握手期间仍发来一帧
        first.onClosing = { it.send("""{"type":2,"seq":9}""") }
        ws.reconnectNow()
        val second = sockets.poll(5, TimeUnit.SECONDS)!!
        // The test waits for the old socket to close fully, so its stray frame has had time to
        // arrive.
        assertTrue(first.closed.await(5, TimeUnit.SECONDS))

        second.send("""{"type":2,"seq":10}""")
        assertEquals(10, events.poll(5, TimeUnit.SECONDS)!!.json["seq"].asLong)
        // Only seq 10 from the new socket is delivered, and seq 9 from the replaced socket is
        // dropped.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun framesUseTheSessionSnapshotAndAnUnreadableFrameResetsTheSession() {
        cipher.configure("sid-1", Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() }))
        // Setting the key makes later ServerSide sockets encrypt and decrypt with the same session
        // key as the client.
        serverKey = cipher.snapshot()!!.encKey
        val side = connected()
        // With no app state set earlier, the state reported after connecting is foreground.
        assertEquals("foreground", side.next(WsManager.APP_STATE_TYPE)["state"].asString)
        side.send("""{"type":2,"seq":1}""")
        assertEquals(1, events.poll(5, TimeUnit.SECONDS)!!.json["seq"].asLong)
        assertEquals(1, side.next(-10)["seq"].asLong)

        serverKey = null
        // This frame bypasses ServerSide.send, so it arrives unencrypted. The client cannot open
        // it, resets the session and reconnects without emitting an event.
        side.socket.send("""{"type":2,"seq":2}""")
        await { !cipher.isReady() }
        assertNotNull(sockets.poll(5, TimeUnit.SECONDS))
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aHandshake401DropsTheSessionAndRetries() {
        cipher.configure("sid-1", Base64.getEncoder().encodeToString(ByteArray(32)))
        rejectUpgradeWith401 = true
        ws.connect()

        // A 401 on the upgrade clears the configured session, and the retry asks for a second
        // ticket.
        await { !cipher.isReady() }
        assertNotNull(sockets.poll(5, TimeUnit.SECONDS))
        assertEquals(2, tickets.get())
    }

    @Test
    fun bufferedEventsFlushInSeqOrderForTheirOwnerOnly() {
        val side = connected()
        val epoch = accounts.activeAccountEpoch.value!!.epoch
        // Buffering is keyed to user 7 and the current account epoch, and flushBuffer must present
        // the same pair.
        ws.startBuffering(7, epoch)
        side.send("""{"type":2,"seq":2}""")
        side.send("""{"type":2,"seq":1}""")
        side.send("""{"type":2,"seq":3}""")
        // ACKs are still sent while buffering. Seq 1 arrives after 2 and gets no ACK, because it
        // is older than the highest seq seen.
        assertEquals(2, side.next(-10)["seq"].asLong)
        assertEquals(3, side.next(-10)["seq"].asLong)
        // Buffered events are withheld from the events flow.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS))

        // An epoch that does not match is ignored, so buffering continues.
        ws.flushBuffer(7, epoch + 1)
        assertTrue(ws.isInBufferingMode())
        ws.flushBuffer(7, epoch, mapOf(1 to "m1"))
        val flushed = List(3) { events.poll(1, TimeUnit.SECONDS)!! }
        // The flush delivers buffered events sorted by seq, not in arrival order.
        assertEquals(listOf(1L, 2L, 3L), flushed.map { it.json["seq"].asLong })
        // The first flushed event carries the map passed to flushBuffer.
        assertEquals(mapOf(1 to "m1"), flushed[0].conversationSnapshotLastMsgIds)
        assertFalse(ws.isInBufferingMode())
    }
}
