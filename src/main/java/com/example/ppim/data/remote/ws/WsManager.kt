/*
 * Keeps one realtime socket per signed-in account epoch. connect() claims the slot under
 * socketCallbackLock and bumps the socket generation, then openSocket fetches a ticket over HTTP
 * and opens the OkHttp WebSocket. A per-socket listener passes every OkHttp callback through the
 * account-epoch check, tagged with its generation, so events from a replaced socket are dropped.
 * Inbound frames are parsed in handleInboundMessage, acknowledged when they carry a seq, and then
 * either published on events or held in eventBuffer until flushBuffer releases them sorted by seq.
 * Ticket and crypto failures end in handleAutoReconnect, whose backoff job calls connect() again
 * while a connection intent exists and reconnects are not paused.
 */
package com.example.ppim.data.remote.ws

import android.content.Context
import com.example.ppim.data.NetworkStatusOwner
import com.example.ppim.data.NetworkStatusSignals
import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.BackendRouteHolder
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.RouteSwitchManager
import com.example.ppim.data.remote.encryption.SessionCipher
import com.example.ppim.util.L
import com.example.ppim.util.crash.Breadcrumb
import com.example.ppim.util.crash.CrashManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket 长连接管理（进程内单例）。
 *
 * - 建连：POST auth/ws-ticket 取票据 → 连接当前线路的 `<ws>/ppim/ws?ticket=…`；
 *   取票据后的 [SessionCipher] 快照即本连接的帧加密会话（无会话时收发明文）。
 * - 每条 socket 一个代次（[socketGeneration]），所有回调在 [socketCallbackLock] 内先校验代次，
 *   旧 socket 的回调与事件一律忽略。
 * - 心跳 type -1（超时即判死重连），收到带 seq 的帧回协议 ACK（type -10）。
 * - 断线按指数退避自动重连；握手 401 重建加密会话，其余失败计入线路切换。
 * - 关闭码 4004：账号已在其他设备登录，终止且不再重连，并发出登出事件。
 * - 热启动期间可开启缓冲（[startBuffering]），同步完成后按 seq 顺序 [flushBuffer]。
 */
@Singleton
class WsManager @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val accountManager: AccountManager,
    internal val gson: Gson,
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    internal val cipher: SessionCipher,
    internal val routeSwitch: RouteSwitchManager,
    internal val networkStatusSignals: NetworkStatusSignals
) {
    /**
     * connect() counts only DISCONNECTED as free, so CONNECTING and CONNECTED both make a repeat
     * call for the same owner a no-op. While a backoff reconnect is pending, the state stays
     * DISCONNECTED.
     */
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /** 一条入站事件及其来源：socket 代次与所属账号代次。 */
    data class WsEventEnvelope(
        val json: JsonObject,
        val socketGeneration: Long,
        val ownerUserId: Int,
        val ownerEpoch: Long,
        /** 冷启动会话快照里各会话的最后消息 ID；仅缓冲期的事件在 flush 时带上。 */
        val conversationSnapshotLastMsgIds: Map<Int, String>? = null
    )

    /** 某账号代次的 socket 已连上（每次 OPEN 一条）。 */
    data class WsConnectionEnvelope(
        val ownerUserId: Int,
        val ownerEpoch: Long,
        val socketGeneration: Long
    )

    /**
     * SupervisorJob keeps one failed child, such as a heartbeat loop or a backoff delay, from
     * cancelling the ticket, timeout and reconnect jobs that share this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 所有 socket 回调、发送与状态切换共用的锁。 */
    internal val socketCallbackLock = Any()
    /**
     * connect() takes a fresh value with next(), and closeSocketLocked and
     * handleCryptoSessionInvalid invalidate it. Any callback, ACK or event stamped with an older
     * value then fails isCurrent and is ignored.
     */
    internal val socketGeneration = WsSocketGeneration()
    /**
     * The live socket, or null between sockets. send() and the connect-timeout job compare against
     * it by identity, so a socket that was replaced is never written to or cancelled through this
     * field.
     */
    internal var webSocket: WebSocket? = null

    /**
     * Internal so the socket callback helpers can move it to CONNECTED. Every shown write from
     * this class happens under socketCallbackLock.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Drives the backoff delay in handleAutoReconnect. reconnectNow, disconnect,
     * resumeForColdStart and onLoginCredentialsSaved reset it to 0, so the next failure waits only
     * the base delay again.
     */
    internal val _reconnectAttempts = MutableStateFlow(0)

    /** 无 replay；缓冲不设上限，锁内 tryEmit 不会丢事件。 */
    private val _events = MutableSharedFlow<WsEventEnvelope>(extraBufferCapacity = Channel.UNLIMITED)
    /**
     * With no replay, a collector that subscribes late never sees earlier events. That is why the
     * startup paths buffer events instead of relying on the flow.
     */
    val events: SharedFlow<WsEventEnvelope> = _events.asSharedFlow()

    /**
     * tryEmit returns false and drops the envelope once 16 are waiting on a slow collector, unlike
     * the unlimited event flow.
     */
    internal val _connectionReadyEvents = MutableSharedFlow<WsConnectionEnvelope>(extraBufferCapacity = 16)
    val connectionReadyEvents: SharedFlow<WsConnectionEnvelope> = _connectionReadyEvents.asSharedFlow()

    /**
     * Holds four pending upgrade prompts; further ones are dropped by tryEmit while collectors
     * lag.
     */
    private val _clientUpgradeEvent = MutableSharedFlow<ClientUpgradeEvent>(extraBufferCapacity = 4)
    val clientUpgradeEvent: SharedFlow<ClientUpgradeEvent> = _clientUpgradeEvent.asSharedFlow()

    /** 本连接使用的加密会话快照；握手 401 时清空，下次建连重新握手。 */
    internal var connectionCipher: SessionCipher.Snapshot? = null
    /**
     * Started after newWebSocket and cancelled by every path that tears the socket down, so only
     * the socket it was started for can time out.
     */
    internal var connectionTimeoutJob: Job? = null
    internal val startupSendWindow = StartupSendWindow()
    internal val appStateTracker = WsAppStateTracker(socketCallbackLock)
    internal val takeoverTerminal = WsTakeoverTerminal()
    /**
     * markNeedsReconnectCallback sets it when no socket is connected yet, and disconnect clears
     * it.
     */
    internal var hasConnectedBefore = false

    /**
     * Invalidated by every inbound frame and by stopHeartbeat, so a heartbeat-timeout check
     * started for an earlier ping sees that its cycle has already ended.
     */
    internal val heartbeatCycleGeneration = WsSocketGeneration()
    internal var heartbeatTimeoutJob: Job? = null
    /**
     * A ping goes out 25 s after the loop starts and then every 25 s after that. Any inbound frame
     * within 10 s ends the wait for that ping.
     */
    internal var heartbeatIntervalMs = 25_000L
    internal var heartbeatTimeoutMs = 10_000L
    private var heartbeatJob: Job? = null

    /**
     * connect() sets it with markWanted for the owner, and disconnect and takeover clear it.
     * shouldReconnect gates both reconnectNow and the backoff job, so after a clear nothing
     * reconnects until connect() runs again.
     */
    private val connectionIntent = WsConnectionIntent()
    /**
     * The account epoch the current or last socket was opened for. It is used to skip duplicate
     * connects, to match disconnectIfCurrentOwner and to check sendForOwner.
     */
    private var connectionOwner: AccountEpochSnapshot? = null
    /**
     * Built for one socket and its generation, and nulled wherever webSocket is cleared.
     * handleSocketEvent therefore sends no ACK while no socket is current.
     */
    private var ackGate: WsAckMonotonicGate? = null
    private var connectJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Set by pauseAutoReconnect and cleared by reconnectNow and resumeForColdStart. While it is
     * true, handleAutoReconnect only marks the socket gone.
     */
    private var autoReconnectPaused = false

    /** 重连成功（或热启动等待超时后连上）时的补同步回调，由 ChatRepository 注册。 */
    @Volatile var reconnectCallback: (suspend () -> Unit)? = null
    private var reconnectCallbackJob: Job? = null

    /**
     * While it equals an event's owner and epoch, handleInboundMessage appends to eventBuffer
     * instead of emitting. The list has no size limit.
     */
    private var bufferOwner: AccountEpochSnapshot? = null
    private val eventBuffer = mutableListOf<WsEventEnvelope>()

    /**
     * Numbers each handshake attempt so the diagnostics interceptor can match a request to its
     * later callbacks.
     */
    private val attemptIds = AtomicLong(0L)
    private val connectionPool = ConnectionPool()
    private val handshakeDiagnostics = WsHandshakeDiagnostics(connectionPool, HandshakeDiagnosticsLogger(L))
    /**
     * A client of its own, whose pool is shared with the diagnostics interceptor.
     */
    private val wsClient = OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .addInterceptor(handshakeDiagnostics)
        .build()

    // ==================== 连接 ====================

    /** 以当前账号建连；已连上或正在连同一账号时不做任何事。 */
    fun connect() {
        // No auth session means no owner to stamp on the socket, so nothing is opened and no
        // connection intent is recorded.
        val session = accountManager.getAuthSessionSnapshot() ?: run {
            L.w("WS: 未登录，跳过连接")
            return
        }
        val owner = AccountEpochSnapshot(session.userId, session.epoch)
        // The whole check-and-claim runs under the lock. Of two concurrent calls for the same
        // owner, the second sees CONNECTING and returns, so only one socket opens.
        synchronized(socketCallbackLock) {
            if (connectionOwner == owner && _connectionState.value != ConnectionState.DISCONNECTED) return
            // 被其他设备接管的账号，重新登录前不再建连
            if (!takeoverTerminal.allowActiveUser(owner.userId)) {
                L.w("WS: 账号 ${owner.userId} 已被其他设备接管，等待重新登录")
                return
            }
            connectionIntent.markWanted(owner.userId)
            // The order matters. Cancelling the backoff job and the in-flight ticket job, then
            // closing the old socket, invalidates the old generation before next() hands out the
            // new one, so no late callback of the old socket passes the generation check.
            cancelReconnectSchedule()
            connectJob?.cancel()
            closeSocketLocked("replaced")
            val generation = socketGeneration.next()
            connectionOwner = owner
            _connectionState.value = ConnectionState.CONNECTING
            L.d("WS: Connecting | owner=${owner.userId}/${owner.epoch} generation=$generation")
            // The ticket request runs off the lock on IO. It carries generation and owner so its
            // result is applied only if neither has changed by the time it returns.
            connectJob = scope.launch { openSocket(generation, owner) }
        }
    }

    private suspend fun openSocket(generation: Long, owner: AccountEpochSnapshot) {
        val request = try {
            val response = dynamicRetrofitFactory
                .getWsTicketApiService(BackendRouteHolder.apiBaseUrl)
                .getWsTicket()
            // A ticket counts only with code 0 and a non-blank value. Anything else is thrown and
            // handled as a ticket failure below.
            val ticket = response.data?.ticket?.takeIf { response.code == 0 && it.isNotBlank() }
                ?: throw IllegalStateException("ws-ticket code=${response.code} msg=${response.msg}")
            // The attempt is attached as a request tag so the interceptor and the listener's
            // dispatch can report on the same attempt.
            val attempt = WsHandshakeDiagnostics.Attempt(attemptIds.incrementAndGet(), owner.userId, owner.epoch, generation)
            Request.Builder()
                .url(BackendRouteHolder.wsBaseUrl + "?ticket=" + URLEncoder.encode(ticket, "UTF-8"))
                .tag(WsHandshakeDiagnostics.Attempt::class.java, attempt)
                .build()
        } catch (e: CancellationException) {
            // Cancellation, for example when connect() replaces this job, is rethrown so it is not
            // counted as a failure and does not schedule a reconnect.
            throw e
        } catch (e: Exception) {
            L.w("WS: 获取 ws-ticket 失败: ${e.message}")
            // The failure is recorded and the backoff scheduled only if the account epoch and the
            // generation are still current. A superseded attempt fails quietly.
            runForOwner(generation, owner, "ticket-failure") {
                networkStatusSignals.record(NetworkStatusOwner(owner.userId, owner.epoch), true, true)
                handleAutoReconnect()
            }
            return
        }
        // 票据请求带着当前加密会话发出，本连接沿用该会话
        val encSnap = cipher.snapshot()
        // If connect() or disconnect() ran while the ticket was in flight, this block is skipped
        // and no socket is opened for the old generation.
        runForOwner(generation, owner, "ticket") {
            connectionCipher = encSnap
            val socket = wsClient.newWebSocket(request, SocketListener(generation, owner.userId, owner.epoch, encSnap))
            webSocket = socket
            ackGate = WsAckMonotonicGate(generation, socket)
            connectionTimeoutJob?.cancel()
            // After 15 s the socket is cancelled only if the state is still CONNECTING and it is
            // the same socket. OkHttp then reports the cancel through onFailure, which the
            // listener handles like any other failure.
            connectionTimeoutJob = scope.launch {
                delay(CONNECT_TIMEOUT_MS)
                runForOwner(generation, owner, "connect-timeout") {
                    if (_connectionState.value == ConnectionState.CONNECTING && webSocket === socket) {
                        L.w("WS: 连接超时 (${CONNECT_TIMEOUT_MS}ms)")
                        socket.cancel()
                    }
                }
            }
        }
    }

    /** 仅当账号代次与 socket 代次都仍是当前时，在回调锁内执行 [block]。 */
    private fun runForOwner(generation: Long, owner: AccountEpochSnapshot, callback: String, block: () -> Unit) {
        val applied = Ref.BooleanRef()
        // runIfCurrentAccountEpoch applies the account check, and OwnerAppliedBlock then applies
        // the generation check inside the callback lock.
        accountManager.runIfCurrentAccountEpoch(owner.userId, owner.epoch, OwnerAppliedBlock(applied, generation, callback, block))
    }

    /** 主动断开：清除连接意图，不再自动重连。 */
    fun disconnect() {
        synchronized(socketCallbackLock) {
            // Clearing the intent first makes shouldReconnect false, so a backoff job that is
            // already waiting finds no intent when it fires.
            connectionIntent.clear()
            cancelReconnectSchedule()
            reconnectCallbackJob?.cancel()
            stopHeartbeat()
            markAppStateChannelDisconnected()
            connectionTimeoutJob?.cancel()
            connectJob?.cancel()
            closeSocketLocked("disconnect")
            connectionOwner = null
            // Dropping the snapshot makes the next connect take a fresh cipher snapshot after its
            // own ticket request.
            connectionCipher = null
            hasConnectedBefore = false
            _reconnectAttempts.value = 0
            _connectionState.value = ConnectionState.DISCONNECTED
        }
        L.d("WS: Disconnected")
    }

    /** 仅当连接仍属于该账号代次时断开（登出时不误断新账号的连接）。 */
    fun disconnectIfCurrentOwner(userId: Int, epoch: Long) {
        synchronized(socketCallbackLock) {
            // Both user id and epoch must match. The nested disconnect() takes the same monitor
            // again, which the JVM allows for the holding thread.
            if (connectionOwner != AccountEpochSnapshot(userId, epoch)) return
            disconnect()
        }
    }

    /** 网络恢复或线路切换：丢弃旧 socket 立即重连（需仍有连接意图）。 */
    fun reconnectNow() {
        val userId = accountManager.getCurrentUserId()
        synchronized(socketCallbackLock) {
            // The pause is cleared before the intent check, so a call made after a network loss
            // ends the pause even when it then returns early.
            autoReconnectPaused = false
            if (!connectionIntent.shouldReconnect(userId)) {
                L.d("WS: reconnectNow skipped, no connection intent for $userId")
                return
            }
            L.d("WS: Reconnect now")
            cancelReconnectSchedule()
            _reconnectAttempts.value = 0
            stopHeartbeat()
            markAppStateChannelDisconnected()
            connectionTimeoutJob?.cancel()
            closeSocketLocked("reconnect")
            // Forcing DISCONNECTED here keeps connect() below from returning early on its
            // same-owner check.
            _connectionState.value = ConnectionState.DISCONNECTED
        }
        // Called after the lock is released; connect() takes it again itself and re-reads the
        // session.
        connect()
    }

    /** 断网：暂停自动重连，等网络恢复后 [reconnectNow]。 */
    fun pauseAutoReconnect() {
        synchronized(socketCallbackLock) {
            autoReconnectPaused = true
            // Cancels a backoff job that is already waiting, not only future ones.
            cancelReconnectSchedule()
        }
    }

    /** 冷启动重试前恢复自动重连。 */
    fun resumeForColdStart() {
        synchronized(socketCallbackLock) {
            autoReconnectPaused = false
            _reconnectAttempts.value = 0
        }
    }

    /** 新凭证已保存：解除该账号的接管终止标记。 */
    fun onLoginCredentialsSaved(userId: Int) {
        // Lets takeoverTerminal.allowActiveUser pass for this user again, so the next connect() is
        // no longer refused.
        takeoverTerminal.clearAfterCredentialSave(userId)
        _reconnectAttempts.value = 0
    }

    /**
     * The repository calls this before committing a realtime event, to drop events whose socket
     * has since been replaced.
     */
    fun isCurrentEventGeneration(generation: Long): Boolean = socketGeneration.isCurrent(generation)

    /** 作废当前代次并关闭旧 socket，其后续回调一律按过期处理。 */
    private fun closeSocketLocked(reason: String) {
        // Invalidating before close() makes this socket's own closing and closed callbacks fail
        // the generation check. Code 1000 is the normal-closure status.
        socketGeneration.invalidate()
        webSocket?.close(1000, reason)
        webSocket = null
        ackGate = null
    }

    // ==================== 发送 ====================

    /** 在当前连接上发送一帧（有会话快照时发密文）；未连上时返回 false。 */
    fun send(text: String): Boolean = synchronized(socketCallbackLock) {
        val socket = webSocket
        // A socket that exists but is still CONNECTING is refused as well, so nothing is written
        // before the open has been handled.
        if (socket == null || _connectionState.value != ConnectionState.CONNECTED) {
            L.w("WS Send: 未连接，丢弃")
            false
        } else {
            sendOnSocketLocked(socket, text).also { if (!it) L.w("WS Send: 发送失败") }
        }
    }

    /** 仅当连接仍属于该账号代次时发送。 */
    fun sendForOwner(request: Any, userId: Int, epoch: Long): Boolean {
        val json = gson.toJson(request)
        val sent = Ref.BooleanRef()
        accountManager.runIfCurrentAccountEpoch(userId, epoch) {
            sent.element = synchronized(socketCallbackLock) {
                // The owner check and the send share one critical section, so the connection
                // cannot change owners between them.
                connectionOwner == AccountEpochSnapshot(userId, epoch) && send(json)
            }
        }
        // Stays false when the account epoch was no longer current and the block never ran.
        return sent.element
    }

    private fun sendOnSocketLocked(socket: WebSocket, text: String): Boolean {
        // With no snapshot for this connection, the frame goes out as plain text.
        val snapshot = connectionCipher ?: return socket.send(text)
        val sealed = try {
            cipher.encrypt(text.toByteArray(Charsets.UTF_8), snapshot.encKey)
        } catch (e: Exception) {
            L.e("WS Send: \u52a0\u5bc6\u5931\u8d25", e)
            return false
        }
        // OkHttp's send returns false when the socket is closing or its outgoing queue is full.
        return socket.send(sealed)
    }

    /** 前后台切换：断线期间只记住最新状态，连上后补发。 */
    fun updateAppState(state: String) {
        appStateTracker.update(state, AppStateSender(this))
        synchronized(socketCallbackLock) {
            // A non-null owner is passed only while connected; otherwise null is passed.
            val connectedOwner = connectionOwner.takeIf { _connectionState.value == ConnectionState.CONNECTED }
            startupSendWindow.foreground(state == WsAppStateTracker.FOREGROUND, connectedOwner)
        }
    }

    /** 发送 app 状态帧；未连上或发送失败都不报错。 */
    fun sendAppStateSilently(state: String) {
        synchronized(socketCallbackLock) {
            val socket = webSocket ?: return
            if (_connectionState.value != ConnectionState.CONNECTED) return
            // The result of sendOnSocketLocked is ignored, so a failed send leaves no trace.
            sendOnSocketLocked(socket, gson.toJson(mapOf("type" to APP_STATE_TYPE, "state" to state)))
        }
    }

    internal fun markAppStateChannelDisconnected() {
        appStateTracker.onDisconnected()
    }

    // ==================== 心跳 ====================

    internal fun startHeartbeat(
        generation: Long,
        socket: WebSocket,
        encSnap: SessionCipher.Snapshot?,
        owner: Int,
        ownerEpoch: Long
    ) {
        // Stopping first leaves at most one heartbeat loop per manager. It also invalidates any
        // pending heartbeat-timeout cycle.
        stopHeartbeat()
        heartbeatJob = scope.launch {
            while (true) {
                delay(heartbeatIntervalMs)
                val socketApplied = Ref.BooleanRef()
                val sent = Ref.BooleanRef()
                // HeartbeatSendBlock reports through the two refs whether the generation was still
                // current and whether the ping went out. The loop checks all three results.
                val current = accountManager.runIfCurrentAccountEpoch(
                    owner,
                    ownerEpoch,
                    HeartbeatSendBlock(socketApplied, generation, "heartbeat", socket, encSnap, sent, owner, ownerEpoch, generation)
                )
                // 账号或 socket 已过期、或本次未发出时结束循环（失败路径已触发重连）
                if (!current || !socketApplied.element || !sent.element) break
            }
        }
    }

    internal fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        heartbeatTimeoutJob?.cancel()
        heartbeatTimeoutJob = null
        heartbeatCycleGeneration.invalidate()
    }

    // ==================== 入站 ====================

    /** 在回调锁内处理一条已解密的帧。 */
    internal fun handleInboundMessage(text: String, owner: Int, ownerEpoch: Long, generation: Long) {
        val json: JsonObject
        val frame: WsBaseFrame
        try {
            // Invalid JSON, a non-object frame or a field of the wrong type all land in the catch,
            // and the frame is dropped.
            json = JsonParser.parseString(text).asJsonObject
            frame = gson.fromJson(json, WsBaseFrame::class.java)
        } catch (e: Exception) {
            L.w("WS Receive: 非法帧，忽略")
            return
        }
        // 任何入站帧都说明连接仍活着：结束本轮心跳等待
        heartbeatCycleGeneration.invalidate()
        heartbeatTimeoutJob?.cancel()
        when (frame.type) {
            // Heartbeat replies end here and never reach events or buffering.
            HEARTBEAT_TYPE -> return
            CLIENT_UPGRADE_TYPE -> {
                // The upgrade payload may sit under "data" or be the whole frame.
                val data = json.get("data")?.takeIf { it.isJsonObject } ?: json
                _clientUpgradeEvent.tryEmit(gson.fromJson(data, ClientUpgradeEvent::class.java))
                return
            }
        }
        // A missing seq becomes 0, which sends no ACK. The event is still published below.
        val seq = frame.seq ?: 0L
        val socket = webSocket
        if (seq > 0 && socket != null) {
            // The ACK is sent on the current webSocket. handleSocketEvent re-checks the account
            // epoch and lets the gate compare generations before anything is sent.
            HandleSocketEventFunction(seq, generation, this, socket, owner, ownerEpoch).invoke()
        }
        val envelope = WsEventEnvelope(json, generation, owner, ownerEpoch)
        // Only an exact owner-and-epoch match is buffered. Events of any other epoch go straight
        // to the flow.
        if (bufferOwner == AccountEpochSnapshot(owner, ownerEpoch)) {
            eventBuffer.add(envelope)
        } else {
            _events.tryEmit(envelope)
        }
    }

    /** 帧解密失败：丢弃会话与当前 socket，重新握手后重连。 */
    internal fun handleCryptoSessionInvalid() {
        // Both the shared cipher session and this connection's snapshot are dropped, so the next
        // ticket request and the next socket start a fresh session.
        cipher.clear()
        connectionCipher = null
        markAppStateChannelDisconnected()
        stopHeartbeat()
        connectionTimeoutJob?.cancel()
        val socket = webSocket
        // The generation is invalidated before cancel(), so the failure callback that the cancel
        // triggers is treated as stale and cannot schedule a second reconnect.
        socketGeneration.invalidate()
        webSocket = null
        ackGate = null
        socket?.cancel()
        handleAutoReconnect()
    }

    /** 关闭码 4004：被其他设备接管。同一 socket 的 closing/closed 只处理一次，不再重连。 */
    internal fun handleConnectionTakenOver(generation: Long, owner: Int, ownerEpoch: Long, reason: String) {
        // Returns at once when this generation and owner were already recorded, so handling
        // closing and then closed for one socket acts only once.
        if (!takeoverTerminal.tryRecord(generation, owner)) return
        L.w("WS: 账号已在其他设备登录 (4004) | owner=$owner/$ownerEpoch reason=$reason")
        CrashManager.addBreadcrumb(Breadcrumb.Category.WEBSOCKET, "WS \u88ab\u5176\u4ed6\u8bbe\u5907\u63a5\u7ba1")
        connectionIntent.clear()
        cancelReconnectSchedule()
        stopHeartbeat()
        markAppStateChannelDisconnected()
        connectionTimeoutJob?.cancel()
        webSocket = null
        _connectionState.value = ConnectionState.DISCONNECTED
        // The logout event is emitted on the scope rather than in the caller, which may be holding
        // the callback lock.
        scope.launch {
            accountManager.emitLogoutEvent(TAKEN_OVER_REASON, owner, ownerEpoch)
        }
    }

    // ==================== 重连 ====================

    /** 当前 socket 已失效：仍有连接意图且未暂停时按指数退避安排重连。 */
    internal fun handleAutoReconnect() {
        synchronized(socketCallbackLock) {
            // Even when no reconnect follows, the socket reference and gate are cleared and the
            // state becomes DISCONNECTED.
            webSocket = null
            ackGate = null
            _connectionState.value = ConnectionState.DISCONNECTED
            val owner = connectionOwner
            if (autoReconnectPaused || !connectionIntent.shouldReconnect(owner?.userId)) {
                L.d("WS: Auto-reconnect skipped | paused=$autoReconnectPaused owner=${owner?.userId}")
                return
            }
            // Only one backoff job exists at a time. Failures while it is pending neither raise
            // the attempt count nor shorten the wait.
            if (reconnectJob?.isActive == true) return
            val attempt = _reconnectAttempts.value + 1
            _reconnectAttempts.value = attempt
            // The delay is 1000 ms shifted left by attempt minus 1, at most five places, then
            // capped at 30000 ms. That gives 1000, 2000, 4000, 8000 and 16000 ms for attempts 1 to
            // 5, and 32000 ms capped to 30000 ms from attempt 6 on.
            val delayMs = minOf(RECONNECT_BASE_DELAY_MS shl minOf(attempt - 1, 5), RECONNECT_MAX_DELAY_MS)
            L.d("WS: Reconnect #$attempt in ${delayMs}ms")
            reconnectJob = scope.launch {
                delay(delayMs)
                // The intent is checked again for whichever user is current when the delay ends.
                // connect() then re-reads the session.
                if (connectionIntent.shouldReconnect(accountManager.getCurrentUserId())) connect()
            }
        }
    }

    internal fun cancelReconnectSchedule() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /** 重连成功后稍候执行补同步回调；期间换了 socket 或账号则不执行。 */
    internal fun scheduleReconnectCallbackLocked(generation: Long, owner: Int, ownerEpoch: Long) {
        // A newer request replaces one still waiting, so only one catch-up sync runs per
        // connection.
        reconnectCallbackJob?.cancel()
        reconnectCallbackJob = scope.launch {
            delay(RECONNECT_CALLBACK_DELAY_MS)
            // After 500 ms, the callback is skipped if another socket has replaced this one or the
            // account epoch has moved on.
            if (!socketGeneration.isCurrent(generation) || !accountManager.isCurrentAccountEpoch(owner, ownerEpoch)) return@launch
            reconnectCallback?.invoke()
        }
    }

    /** 热启动等连接超时：连上后（含首次连上）执行补同步回调。 */
    fun markNeedsReconnectCallback() {
        synchronized(socketCallbackLock) {
            val owner = connectionOwner
            // When already connected, the callback is scheduled for the live socket. Otherwise
            // this only sets hasConnectedBefore, which disconnect clears again.
            if (_connectionState.value == ConnectionState.CONNECTED && owner != null) {
                scheduleReconnectCallbackLocked(socketGeneration.value(), owner.userId, owner.epoch)
            } else {
                hasConnectedBefore = true
            }
        }
    }

    fun cancelPendingReconnectCallback() {
        synchronized(socketCallbackLock) {
            reconnectCallbackJob?.cancel()
            reconnectCallbackJob = null
        }
    }

    internal suspend fun onSocketOpened(owner: Int, ownerEpoch: Long, generation: Long) {
        emitConnectionReady(owner, ownerEpoch, Ref.LongRef().apply { element = generation })
    }

    // ==================== 启动缓冲 ====================

    /** 热启动：该账号代次的事件先进缓冲，直到 [flushBuffer]。 */
    fun startBuffering(userId: Int, epoch: Long) {
        synchronized(socketCallbackLock) {
            // Starting again clears the list. Events buffered under an earlier owner are
            // discarded, not emitted.
            bufferOwner = AccountEpochSnapshot(userId, epoch)
            eventBuffer.clear()
        }
    }

    fun isInBufferingMode(): Boolean = synchronized(socketCallbackLock) { bufferOwner != null }

    /** 按 seq 升序放出缓冲事件并切回实时模式；缓冲不属于该账号代次时不做任何事。 */
    fun flushBuffer(userId: Int, epoch: Long, conversationSnapshotLastMsgIds: Map<Int, String>? = null) {
        synchronized(socketCallbackLock) {
            // A stale owner leaves the buffer and bufferOwner untouched.
            if (bufferOwner != AccountEpochSnapshot(userId, epoch)) return
            // Sorting and emitting happen inside the lock, and bufferOwner is cleared first.
            // Frames arriving afterwards need the same lock, so they go straight to the flow and
            // come after these.
            val buffered = eventBuffer.sortedWith(FlushBufferSeqComparator())
            eventBuffer.clear()
            bufferOwner = null
            L.d("WS: Flush ${buffered.size} buffered events")
            // Each buffered event is stamped with the snapshot's last-message ids. Events emitted
            // live carry null.
            buffered.forEach { _events.tryEmit(it.copy(conversationSnapshotLastMsgIds = conversationSnapshotLastMsgIds)) }
        }
    }

    // ==================== socket 回调 ====================

    private inner class SocketListener(
        private val generation: Long,
        private val owner: Int,
        private val ownerEpoch: Long,
        private val encSnap: SessionCipher.Snapshot?
    ) : WebSocketListener() {
        /**
         * Shares this listener's generation with the callback helpers as a mutable ref.
         */
        private val generationRef = Ref.LongRef().apply { element = generation }
        private val manager = this@WsManager

        /**
         * Every callback hands the helper this listener's fixed generation, owner, epoch and
         * cipher snapshot. Each helper's block sets the ref it is given.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) = dispatch(webSocket, "open", response = response) {
            WsManagerOnOpen(it, manager, generation, "open", manager, owner, ownerEpoch, generationRef, webSocket, encSnap)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = dispatch(webSocket, "message") {
            WsManagerOnMessage(it, manager, generation, "message", encSnap, text, manager, owner, ownerEpoch, generationRef)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = dispatch(webSocket, "closing") {
            WsManagerOnClosing(it, manager, generation, "closing", code, reason, manager, generationRef, owner, ownerEpoch, webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dispatch(webSocket, "closed") {
            WsManagerOnClosed(it, manager, generation, "closed", manager, code, reason, generationRef, owner, ownerEpoch)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            dispatch(webSocket, "failure", t, response) {
                WsManagerOnFailure(it, manager, generation, "failure", manager, response, t, generationRef, owner, ownerEpoch)
            }

        /** 回调只在账号代次仍是当前时执行；代次校验由各回调在锁内完成。 */
        private fun dispatch(
            webSocket: WebSocket,
            event: String,
            failure: Throwable? = null,
            response: Response? = null,
            block: (Ref.BooleanRef) -> () -> Unit
        ) {
            val socketApplied = Ref.BooleanRef()
            // Returns false without running the block when the owner epoch is stale. socketApplied
            // then stays false.
            val current = accountManager.runIfCurrentAccountEpoch(owner, ownerEpoch, block(socketApplied))
            if (!current) {
                L.d("WS: Ignore stale-account $event callback | owner=$owner/$ownerEpoch generation=$generation")
            }
            // Diagnostics are reported for every callback, including stale ones, together with
            // whether the callback was applied.
            handshakeDiagnostics.callback(webSocket.request(), event, socketApplied.element, failure, response)
        }
    }

    companion object {
        /** 心跳（双向）。 */
        const val HEARTBEAT_TYPE = -1
        /** 客户端 → 服务端：app 前后台状态 `{state}`。 */
        const val APP_STATE_TYPE = 112
        /** 服务端 → 客户端：客户端升级提示，`data` 为 [ClientUpgradeEvent]。 */
        const val CLIENT_UPGRADE_TYPE = 301

        /**
         * Passed as the reason of the logout event emitted on takeover.
         */
        private const val TAKEN_OVER_REASON = "您的账号已在其他设备登录"
        /**
         * Counted from newWebSocket, after the ticket has arrived, not from connect().
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val RECONNECT_BASE_DELAY_MS = 1_000L
        private const val RECONNECT_MAX_DELAY_MS = 30_000L
        /**
         * Delay between a connection and the catch-up callback in scheduleReconnectCallbackLocked.
         */
        private const val RECONNECT_CALLBACK_DELAY_MS = 500L

        /**
         * 对收到的 seq 回协议 ACK（type -10）：只在原 socket 仍是当前代次、账号代次未变时发送，
         * 同一 socket 上的 ACK 单调递增。
         */
        internal fun handleSocketEvent(
            seq: Long,
            generation: Long,
            manager: WsManager,
            webSocket: WebSocket,
            owner: Int,
            ownerEpoch: Long
        ): Any? = synchronized(manager.socketCallbackLock) {
            // Returns false when the account epoch changed or the gate is gone. Otherwise the
            // result is whatever enqueue returns.
            if (!manager.accountManager.isCurrentAccountEpoch(owner, ownerEpoch)) return@synchronized false
            val gate = manager.ackGate ?: return@synchronized false
            // The current generation and socket are passed so the gate can compare them with the
            // ones it was built for. The ACK carries this seq and the current wall-clock time.
            gate.enqueue(manager.socketGeneration.value(), manager.webSocket, seq) {
                manager.sendOnSocketLocked(
                    webSocket,
                    manager.gson.toJson(ProtocolAck(seq = seq, ts = System.currentTimeMillis()))
                )
            }
        }
    }

    /**
     * Both collectors start undispatched on Unconfined, so they are subscribed before the
     * constructor returns and no early logout or switch event is missed.
     */
    init {
        // 账号登出/切换时断开旧连接；Unconfined 使断开在事件发出时同步完成，先于新账号建连
        scope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
            accountManager.logoutEvent.collect(LogoutEventCollector(this@WsManager))
        }
        scope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
            accountManager.accountSwitchedEvent.collect(AccountSwitchCollector(this@WsManager))
        }
        // A plain assignment, so only the most recent instance's handler is registered on the
        // shared route holder.
        BackendRouteHolder.onRouteSwitched = { reconnectNow() }
    }
}
