/*
 * Runs one call at a time as a CallUIState flow that moves from Idle to Outgoing or Incoming, then
 * to Connected, and back to Idle through endCall. WebSocket messages, RTC engine events,
 * termination signals, logout and account switches arrive through collectors that init starts.
 * User actions send numbered WebSocket messages and repository requests. Each asynchronous step
 * snapshots operationGeneration and the call id, then re-checks both after every suspension, so
 * results for a call that has ended or changed are dropped. Ring deadlines, the start
 * acknowledgement, accept confirmation and token renewal each run in their own job and fall back
 * to querying the server's state.
 */
package com.example.ppim.ui.viewmodel

import android.content.Context
import android.os.SystemClock
import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.agora.CallForegroundGate
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.call.AcceptTimeoutAuthorityDisposition
import com.example.ppim.data.call.CallDeadline
import com.example.ppim.data.call.CallJoinGate
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.call.CallStartAttemptTracker.RingingDisposition
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.CallTerminationSignal
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.data.call.RingDeadlineAuthorityDisposition
import com.example.ppim.data.call.acceptTimeoutAuthorityDisposition
import com.example.ppim.data.call.matchesBoundCall
import com.example.ppim.data.call.matchesStartAckAuthority
import com.example.ppim.data.call.matchesUnboundStartAttempt
import com.example.ppim.data.call.ringDeadlineAuthorityDisposition
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.dto.CallActiveResponse
import com.example.ppim.data.remote.dto.CallStateResponse
import com.example.ppim.data.remote.dto.CallTokenResponse
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.google.gson.Gson
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Hilt supplies every collaborator. Members marked internal, such as _uiState, foregroundTicket
 * and pendingRtcJoin, are reachable from the collector objects that init builds with this view
 * model. applicationScope is used only in onCleared, for server requests that must still run after
 * viewModelScope is cancelled.
 */
@HiltViewModel
class CallViewModel @Inject constructor(
    internal val wsManager: WsManager,
    internal val callRepository: CallRepository,
    internal val callEngine: CallEngine,
    private val foregroundSession: CallForegroundSession,
    @ApplicationContext private val appContext: Context,
    internal val accountManager: AccountManager,
    private val callTerminationBus: CallTerminationBus,
    private val incomingCallCoordinator: IncomingCallCoordinator,
    internal val applicationScope: CoroutineScope
) : ViewModel() {

    private companion object {
        const val ACCEPT_AUTHORITY_RECONCILE_ATTEMPTS = 3
        const val ACCEPT_AUTHORITY_RETRY_DELAY_MS = 500L
        const val CALL_ENDED_BIZ_CODE = 600005
        const val CONNECTED_EVENT_VERSION = 2
        const val DEADLINE_RECHECK_DELAY_MS = 250L
        const val LEGACY_RING_FALLBACK_MS = 30_000L
        /**
         * Caps cancelledServerCallIds. Once a 33rd id is added, rememberCancelledServerCall evicts
         * the oldest one.
         */
        const val MAX_CANCELLED_SERVER_CALLS = 32
        const val RTC_JOIN_TIMEOUT_MS = 15_000L
        const val START_ACK_RECONCILE_ATTEMPTS = 3
        const val START_ACK_RETRY_DELAY_MS = 1000L
        /**
         * Together with START_ACK_RECONCILE_ATTEMPTS and START_ACK_RETRY_DELAY_MS, this bounds the
         * life of an unbound outgoing attempt: 12 000 ms of waiting, then three fetchActive tries
         * separated by two 1 000 ms gaps, so about 14 s plus request time before
         * abandonUnboundStartAttempt runs.
         */
        const val START_ACK_TIMEOUT_MS = 12_000L
    }

    /**
     * Armed by sendAcceptCall after the type 405 message is sent. handleAccepted, the restore
     * paths, cancelAcceptTimeout and endCall all cancel it.
     */
    private var acceptTimeoutJob: Job? = null

    /**
     * The call's hard end in epoch milliseconds, taken from the token response; 0 means no hard
     * end. requestTokenRefresh reads it to skip refreshes inside the last 60 s, and endCall resets
     * it to 0.
     */
    private var currentHardEndAt: Long = 0L

    /**
     * The foreground-session ticket for the current call. startCall, acceptCall or
     * fetchTokenAndJoin set it, and only releaseForeground clears it, so endCall and onCleared
     * release whichever ticket is held.
     */
    internal var foregroundTicket: CallForegroundGate.Ticket? = null

    /**
     * Started by startCallMaintenance only when the token carries a positive hard end, and
     * cancelled by endCall or by the next maintenance start.
     */
    private var hardEndJob: Job? = null

    /**
     * Runs runCallHeartbeat for the connected call; startCallMaintenance replaces it and endCall
     * cancels it.
     */
    private var heartbeatJob: Job? = null

    /**
     * Despite its name, this job serves both roles: scheduleIncomingDeadline arms it for caller
     * and callee ring deadlines alike, and each new schedule cancels the previous one.
     */
    private var incomingDeadlineJob: Job? = null

    /**
     * Set after joinChannel returns true and before the engine reports the join. completeRtcJoin
     * or failPendingRtcJoin consumes it, and endCall drops it.
     */
    internal var pendingRtcJoin: PendingRtcJoin? = null

    /**
     * Waits for the foreground session in acceptCall before the accept message goes out; endCall
     * cancels it.
     */
    private var prepareAcceptJob: Job? = null

    /**
     * Runs fetchTokenAndJoin. ensureRtcJoined cancels any earlier run before launching a new one.
     */
    private var rtcJoinJob: Job? = null

    /**
     * Runs failJoinAfterTimeout while a join awaits engine confirmation; completeRtcJoin,
     * failPendingRtcJoin and endCall cancel it.
     */
    private var rtcJoinWatchdogJob: Job? = null

    /**
     * Armed by startCall after the type 401 message is sent. Binding the call id through ringing,
     * accepted or restore cancels it.
     */
    private var startAckWatchdogJob: Job? = null

    /**
     * At most one token fetch is in flight. requestTokenRefresh returns early while this job is
     * active.
     */
    private var tokenRefreshJob: Job? = null

    /**
     * Waits until the renewal time computed by scheduleTokenRenew. After a non-fatal failure, it
     * is reused for a single fatal retry.
     */
    private var tokenRenewJob: Job? = null

    // 对外只暴露只读视图；内部写入直接操作 `_uiState`。
    internal val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)

    val uiState: StateFlow<CallUIState> = _uiState.asStateFlow()

    /**
     * True from the moment sendAcceptCall commits until the accept is confirmed or reconciled. It
     * blocks a second accept, and it makes restoreActiveCall and the deadline reconcilers leave
     * the incoming call alone.
     */
    internal val _isAccepting = MutableStateFlow(false)

    val isAccepting: StateFlow<Boolean> = _isAccepting.asStateFlow()

    /**
     * True only while acceptCall waits for the foreground session. The prepare job clears it in
     * its finally block only if its generation is still current, because endCall already clears it
     * otherwise.
     */
    private val _isPreparingCall = MutableStateFlow(false)

    val isPreparingCall: StateFlow<Boolean> = _isPreparingCall.asStateFlow()

    /**
     * A counter token for staleness checks. Work takes a snapshot, compares it with isCurrent
     * after suspending, and treats invalidate as making every earlier snapshot stale. startCall,
     * handleIncoming, cancelCall, abandonUnboundStartAttempt and endCall invalidate it.
     */
    internal val operationGeneration = CallOperationGeneration()

    /**
     * Holds the outgoing start attempt keyed by its client call id. tryBegin returns null when no
     * new attempt is admitted, and classifyRinging sorts server events by their client_call_id
     * into CURRENT, IGNORE or CANCEL_STALE.
     */
    private val startAttemptTracker = CallStartAttemptTracker()

    /**
     * Issues join tickets per call id. A null from tryBegin means no new join starts, and endCall
     * invalidates all outstanding tickets.
     */
    private val rtcJoinGate = CallJoinGate()

    /**
     * Server call ids this device answered with a type 407 because they belonged to a stale
     * attempt. Insertion order makes first() the oldest entry, and handlePeerRinging removes an id
     * the first time an IGNORE event for it arrives.
     */
    private val cancelledServerCallIds = LinkedHashSet<String>()

    /**
     * How long sendAcceptCall waits for the server to confirm an accept before reconciling with
     * fetchState.
     */
    private val acceptTimeoutMs = 15_000L

    /**
     * tryEmit never suspends. With no collector the message is dropped, and once a collector falls
     * more than four messages behind, further messages are dropped too.
     */
    internal val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)

    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    /**
     * Filled by completeRtcJoin from the token's uid. Until then, bindLocalVideo passes 0.
     */
    private val _myUid = MutableStateFlow<Int?>(null)

    val myUid: StateFlow<Int?> = _myUid.asStateFlow()

    /**
     * bindRemoteVideo does nothing while this is null, so the remote view must be bound again
     * after it is set.
     */
    internal val _remoteUid = MutableStateFlow<Int?>(null)

    val remoteUid: StateFlow<Int?> = _remoteUid.asStateFlow()

    /**
     * This flag and the two below are reset to false by endCall, so a new call starts with no peer
     * mute or freeze shown.
     */
    internal val _peerVideoMutedByPeer = MutableStateFlow(false)

    val peerVideoMutedByPeer: StateFlow<Boolean> = _peerVideoMutedByPeer.asStateFlow()

    internal val _peerAudioMutedByPeer = MutableStateFlow(false)

    val peerAudioMutedByPeer: StateFlow<Boolean> = _peerAudioMutedByPeer.asStateFlow()

    internal val _peerVideoFrozen = MutableStateFlow(false)

    val peerVideoFrozen: StateFlow<Boolean> = _peerVideoFrozen.asStateFlow()

    internal val gson = Gson()

    /**
     * Each collector runs in viewModelScope, so all of them stop when the view model is cleared.
     */
    init {
        observeWsEvents()
        observeEngineEvents()
        observeForceOffline()
        observeWsReconnect()
        observeCallTerminationEvents()
        // 前台服务会话丢失时通知通话逻辑
        viewModelScope.launch {
            foregroundSession.lost.collect(ForegroundTicketCollector(this@CallViewModel))
        }
    }

    fun currentUserAvatarStorageKey() = accountManager.getAvatarStorageKey()

    /**
     * Clears the field as well as cancelling, so later checks of acceptTimeoutJob do not see a
     * finished job.
     */
    private fun cancelAcceptTimeout() {
        acceptTimeoutJob?.cancel()
        acceptTimeoutJob = null
    }

    private fun observeCallTerminationEvents() {
        viewModelScope.launch {
            callTerminationBus.events.collect(CallTerminationCollector(this@CallViewModel))
        }
    }

    private fun observeWsReconnect() {
        viewModelScope.launch {
            // Starts as connected, so the first connection the view model sees triggers no
            // restore; each later transition into CONNECTED restores the active call.
            wsManager.connectionState.collect(
                WsReconnectCollector(Ref.BooleanRef().apply { element = true }, this@CallViewModel)
            )
        }
    }

    /**
     * Two separate coroutines, so a logout and an account switch are each handled even while the
     * other collector is busy.
     */
    private fun observeForceOffline() {
        viewModelScope.launch {
            accountManager.logoutEvent.collect(ForceOfflineCollector(this@CallViewModel))
        }
        viewModelScope.launch {
            accountManager.accountSwitchedEvent.collect(AccountSwitchCollector(this@CallViewModel))
        }
    }

    /**
     * 发起通话：预检、等待权限、启动前台服务，然后发送 CALL_START 信令。
     * 返回信令是否发送成功。
     */
    suspend fun startCall(
        peerId: Long,
        peerName: String?,
        peerAvatarKey: String?,
        callType: Int,
        awaitPermissions: suspend (Boolean) -> Boolean
    ): Boolean {
        // 防护：已在通话或呼叫中不重复触发
        if (_uiState.value !is CallUIState.Idle) {
            // Any state other than Idle, including an unbound Outgoing, refuses a new call before
            // any attempt or lock is taken.
            _toasts.tryEmit("已在通话中"); return false
        }
        // A null account epoch aborts silently. The snapshot is compared again after permissions
        // and after the foreground session is ready, so a logout or account switch in between
        // abandons the start.
        val generation = accountManager.getAccountEpochSnapshot() ?: return false
        // A fresh UUID identifies this attempt until the server supplies a call_id. It is sent in
        // the type 401 message, and ringing, state and active-call responses are matched against
        // it.
        val clientCallId = UUID.randomUUID().toString()
        // tryBegin refusing means another attempt holds the tracker; this is reported with the
        // same message as an existing call.
        val preparingAttempt = startAttemptTracker.tryBegin(clientCallId) ?: run {
            _toasts.tryEmit("已在通话中")
            return false
        }
        // Invalidated before any suspension, so pending coroutines of an earlier call ignore their
        // results once they resume.
        operationGeneration.invalidate()
        try {
            val precheck = callRepository.precheck(callType)
            if (precheck is Resource.Error) {
                // When the attempt is no longer the current preparing one, for example because an
                // incoming call moved the state off Idle, it releases only its own lock and
                // returns without a toast. Otherwise the precheck message is shown and the lock is
                // cleared.
                if (!isCurrentPreparingStartAttempt(preparingAttempt)) {
                    finishPreparingStartAttempt(preparingAttempt)
                    return false
                }
                _toasts.tryEmit(precheck.message ?: "该通话功能暂不可用")
                startAttemptTracker.clearCurrent()
                return false
            }
            if (!isCurrentPreparingStartAttempt(preparingAttempt)) {
                finishPreparingStartAttempt(preparingAttempt)
                return false
            }

            // Passes true for call type 1, which is also the type that starts the foreground
            // session with the camera.
            val hasPermissions = awaitPermissions(callType == 1)
            if (!isCurrentPreparingStartAttempt(preparingAttempt)) {
                finishPreparingStartAttempt(preparingAttempt)
                return false
            }
            // Denied permissions end the attempt quietly; the UI is still Idle, so only the
            // tracker needs clearing.
            if (!hasPermissions) {
                startAttemptTracker.clearCurrent()
                return false
            }
            // A changed account epoch means the user switched or logged out during the prompts;
            // the lock is released and no Outgoing state is shown.
            if (accountManager.getAccountEpochSnapshot() != generation) {
                finishPreparingStartAttempt(preparingAttempt)
                return false
            }
        } catch (cancel: CancellationException) {
            // 取消时只释放本次 attempt 自己持有的准备锁
            if (ownsStartAttempt(preparingAttempt)) {
                startAttemptTracker.clearCurrent()
            }
            throw cancel
        }
        // The Outgoing state starts unbound, with an empty callId. cancelCall, the start-ack
        // watchdog and the unbound-attempt matchers all rely on the empty id to recognise this
        // phase.
        _uiState.value = CallUIState.Outgoing(
            callId             = "",
            clientCallId       = clientCallId,
            peerId             = peerId,
            peerName           = peerName ?: "",
            peerAvatarKey      = peerAvatarKey,
            callType           = callType
        )
        // 先让前台服务就绪，再发送 CALL_START
        val ticket = foregroundSession.begin(
            ownerToken = "client:$clientCallId",
            hasCamera = callType == 1,
            notificationText = "正在呼叫"
        )
        // Stored before awaiting readiness so that endCall, reached from any path below, releases
        // this ticket.
        foregroundTicket = ticket
        // A null ticket short-circuits to not ready. Cancellation while waiting ends the call only
        // if this attempt still owns the Outgoing state, then rethrows so the caller sees the
        // cancellation.
        val ready = ticket != null && try {
            foregroundSession.awaitReady(ticket)
        } catch (cancel: CancellationException) {
            if (isCurrentOutgoingStartAttempt(preparingAttempt)) endCall(notifyServer = false)
            throw cancel
        }
        // A failed start shows a toast and ends the call only when this attempt is still current;
        // a superseded attempt returns false silently.
        if (ticket == null || !ready) {
            if (isCurrentOutgoingStartAttempt(preparingAttempt)) {
                _toasts.tryEmit("无法启动通话服务，请返回应用重试")
                endCall(notifyServer = false)
            }
            return false
        }

        // This ticket is released directly, because foregroundTicket may already belong to another
        // call; endCall runs only if this attempt still owns the Outgoing state.
        if (!isCurrentOutgoingStartAttempt(preparingAttempt) ||
            accountManager.getAccountEpochSnapshot() != generation) {
            foregroundSession.release(ticket, "outgoing_obsolete")
            if (isCurrentOutgoingStartAttempt(preparingAttempt)) endCall(notifyServer = false)
            return false
        }
        // The start message carries the peer, the call type and the client call id. The server's
        // replies come back through handlePeerRinging and handleStateChange.
        val msg  = mapOf(
            "type"            to 401,
            "peer_id"         to peerId,
            "call_type"       to callType,
            "client_call_id"  to clientCallId
        )
        // If the attempt stopped being current while sending, the send result is returned with no
        // toast, end or watchdog.
        val sent = wsManager.send(gson.toJson(msg))
        if (!sent && isCurrentOutgoingStartAttempt(preparingAttempt)) {
            _toasts.tryEmit("网络异常，请重试")
            endCall(notifyServer = false)
            return false
        } else if (sent && isCurrentOutgoingStartAttempt(preparingAttempt)) {
            // The watchdog starts only after a successful send; if no call id is bound within
            // START_ACK_TIMEOUT_MS, it asks the server.
            scheduleStartAckWatchdog(preparingAttempt)
        }
        return sent
    }

    // ===============================================================
    // 接听
    // ===============================================================
    /**
     * 接听当前来电：先启动前台服务并等待就绪，来电仍有效时再发送接听信令。
     */
    fun acceptCall() {
        // Only an Incoming state can be accepted; in any other state this does nothing.
        val current = _uiState.value as? CallUIState.Incoming ?: return
        // Either flag means an accept is already under way, so a repeated tap is ignored.
        if (_isAccepting.value || _isPreparingCall.value) return
        // Snapshot taken before starting the foreground session, so the readiness wait can tell
        // whether the call changed meanwhile.
        val generation = operationGeneration.snapshot()
        val ticket = foregroundSession.begin(
            ownerToken = "call:${current.callId}",
            hasCamera = current.callType == 1,
            notificationText = "正在接听"
        )
        // A refused session leaves the call ringing in Incoming, so the user can try again.
        if (ticket == null) {
            _toasts.tryEmit("无法启动通话服务，请返回应用重试")
            return
        }
        foregroundTicket = ticket
        _isPreparingCall.value = true
        // Staleness is checked before readiness, so a result for an old call neither shows a toast
        // nor releases the foreground. A session that fails to become ready is released while the
        // state stays Incoming.
        prepareAcceptJob = viewModelScope.launch {
            try {
                val ready = foregroundSession.awaitReady(ticket)
                val latest = _uiState.value as? CallUIState.Incoming
                val stillCurrent = operationGeneration.isCurrent(generation) &&
                    latest?.callId == current.callId
                if (!stillCurrent || latest == null) return@launch
                if (!ready) { _toasts.tryEmit("无法启动通话服务，请重试"); releaseForeground("accept_prepare_failed"); return@launch }
                sendAcceptCall(latest)
            } finally {
                // If the generation changed, endCall has already reset this flag, and a later
                // call's flag must not be touched.
                if (operationGeneration.isCurrent(generation)) _isPreparingCall.value = false
            }
        }
    }

    private fun sendAcceptCall(s: CallUIState.Incoming) {
        // A second call while accepting is ignored; the flag is raised before the send, so
        // re-entry is blocked even during the send.
        if (_isAccepting.value) return
            _isAccepting.value = true

        val payload = mapOf(
            "type" to 405,
            "call_id" to s.callId
        )
        // A failed send ends the call locally, with no server notice.
        if (!wsManager.send(gson.toJson(payload))) {
            _toasts.tryEmit("网络异常，请重试")
            endCall(notifyServer = false); return
        }
        // The ring deadline stops once the accept is sent, and the coordinator releases the call;
        // from here, only the accept timeout or a confirmation decides the outcome.
        incomingDeadlineJob?.cancel()
        incomingDeadlineJob = null
        incomingCallCoordinator.release(s.callId, "accept_in_app")
        val callId = s.callId
        // Snapshot taken after sending, so the timeout coroutine aborts if anything invalidates
        // the generation before it fires.
        val generation = operationGeneration.snapshot()
        cancelAcceptTimeout()
        // If the server has not confirmed the accept (type 409) in time, reconcile with it.
        acceptTimeoutJob = viewModelScope.launch {
            // Fires after 15 000 ms. It acts only if the accept is still pending for the same
            // Incoming call id; otherwise the coroutine ends without doing anything.
            delay(acceptTimeoutMs)
            val currentState = _uiState.value
            if (_isAccepting.value && currentState is CallUIState.Incoming && currentState.callId == callId) {
                L.w("CALL: accept 超时($acceptTimeoutMs ms) 未收到 Type 409, reconciling callId=$callId")
                // Cleared before reconciling, so that endCall and the restore paths reached inside
                // reconcileTimedOutAccept, which call cancelAcceptTimeout, do not cancel the
                // coroutine running them.
                acceptTimeoutJob = null
                reconcileTimedOutAccept(callId, generation)
            }
        }
    }

    /**
     * Sends the type 406 message whatever the send result, then ends the call locally.
     */
    fun rejectCall() {
        val s = _uiState.value as? CallUIState.Incoming ?: return
        val payload = mapOf(
            "type" to 406,
            "call_id" to s.callId
        )
        wsManager.send(gson.toJson(payload))
        endCall(notifyServer = false)
    }

    /**
     * A bound call is cancelled on the server with type 407. An unbound attempt has no server id
     * yet; it is cancelled in the tracker, so events that classifyRinging later marks CANCEL_STALE
     * are answered with a type 407 for their call id.
     */
    fun cancelCall() {
        val s = _uiState.value as? CallUIState.Outgoing ?: return
        if (s.callId.isNotEmpty()) {
            val payload = mapOf(
                "type" to 407,
                "call_id" to s.callId
            )
            wsManager.send(gson.toJson(payload))
            endCall(notifyServer = false)
        } else {
            cancelStartAckWatchdog()
            releaseForeground("cancel_unbound")
            startAttemptTracker.cancelCurrent()
            operationGeneration.invalidate()
            // The unbound path returns to Idle without calling endCall: only the watchdog, the
            // foreground ticket, the tracker and the generation are reset here.
            _uiState.value = CallUIState.Idle
        }
    }

    /**
     * Leaves the RTC channel before endCall. Both happen even if the type 408 send fails.
     */
    fun hangupCall() {
        val s = _uiState.value as? CallUIState.Connected ?: return
        val payload = mapOf(
            "type" to 408,
            "call_id" to s.callId
        )
        wsManager.send(gson.toJson(payload))
        callEngine.leaveChannel()
        endCall(notifyServer = false)
    }

    fun toggleMuteAudio(mute: Boolean) { callEngine.muteLocalAudio(mute) }

    fun toggleMuteVideo(mute: Boolean) { callEngine.muteLocalVideo(mute) }

    fun setSpeaker(on: Boolean) { callEngine.setEnableSpeaker(on) }

    fun switchCamera() {
        callEngine.switchCamera()
    }

    fun bindLocalVideo(view: TextureView) {
        // Until completeRtcJoin records a uid, the local view is set up with uid 0.
        callEngine.setupLocalVideo(view, _myUid.value?.toLong() ?: 0L)
    }

    fun bindRemoteVideo(view: TextureView) {
        val uid = _remoteUid.value
        if (uid != null) {
            callEngine.setupRemoteVideo(view, uid)
        }
    }

    /**
     * Sends the same message type the matching user action would (407 outgoing, 406 incoming, 408
     * connected), but only when a call id is bound. It then leaves the channel and resets locally.
     */
    fun onForceOffline() {
        val state = _uiState.value
        if (state is CallUIState.Outgoing) {
            if (state.callId.isNotEmpty()) {
                val payload = mapOf("type" to 407, "call_id" to state.callId)
                wsManager.send(gson.toJson(payload))
            }
        } else if (state is CallUIState.Incoming) {
            if (state.callId.isNotEmpty()) {
                val payload = mapOf("type" to 406, "call_id" to state.callId)
                wsManager.send(gson.toJson(payload))
            }
        } else if (state is CallUIState.Connected) {
            if (state.callId.isNotEmpty()) {
                val payload = mapOf("type" to 408, "call_id" to state.callId)
                wsManager.send(gson.toJson(payload))
            }
        }
        if (callEngine.isInCall()) {
            callEngine.leaveChannel()
        }
        endCall(notifyServer = false)
    }

    /**
     * With the defaults, restoreActiveCall runs up to three times with two 2 000 ms gaps, about 4
     * s plus request time. A false result or a thrown exception counts as a failed try, while
     * cancellation is rethrown immediately.
     */
    suspend fun restoreActiveCallWithRetry(
        expectingCall: Boolean = false,
        attempts: Int = 3,
        retryDelayMs: Long = 2000L
    ) {
        repeat(attempts) { index ->
            val ok = try {
                restoreActiveCall(expectingCall)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                L.w(
                    "CALL: restore attempt ${index + 1}/$attempts crashed: " +
                        error.message
                )
                false
            }
            if (ok) return
            if (index + 1 < attempts) delay(retryDelayMs)
        }
        L.w(
            "CALL: active-call restoration exhausted ${attempts} attempts"
        )
    }

    // ── On-demand restore ────────────────────────────────────────
    /**
     * 按需恢复通话状态：以服务端活跃通话校正本地状态。
     *
     * @param expectingCall 为 true 时，服务端无活跃通话会提示“通话已结束”
     * @return 拉取活跃通话失败时为 false，其余为 true
     */
    suspend fun restoreActiveCall(expectingCall: Boolean): Boolean {
        // 本地 Incoming 且正在接听时的 callId
        val restoredIncoming = (_uiState.value as? CallUIState.Incoming)
            ?.takeIf { _isAccepting.value }
            ?.callId
        // When this device is not in the middle of accepting, any leftover accept timer and flag
        // are cleared. When it is, both are kept so the restore cannot interrupt the accept.
        if (restoredIncoming == null) {
            cancelAcceptTimeout()
            _isAccepting.value = false
        }

        // Snapshot taken before the network call. A result that comes back after the generation
        // changed is dropped but still reported as true, so the retry loop stops.
        val restoreGeneration = operationGeneration.snapshot()

        val result = callRepository.fetchActive()
        if (result is Resource.Success) {
            if (!operationGeneration.isCurrent(restoreGeneration)) {
                return true
            }

            val active = result.data
            val stateAfterFetch = _uiState.value
            // 恢复活跃通话状态
            // 本地 Outgoing 尚无 callId 但已有 client_call_id 时，
            // 用 client_call_id 匹配服务端活跃 call
            val pendingOutgoing = (stateAfterFetch as? CallUIState.Outgoing)
                ?.takeIf { it.callId.isEmpty() && !it.clientCallId.isNullOrEmpty() }

            if (active == null) {
                if (pendingOutgoing != null) {
                    // 等待 ack 中，不清状态
                    return true
                }
                // 服务器无活跃通话：清理本地通话状态
                if (expectingCall) {
                    _toasts.tryEmit("通话已结束")
                }
                // Leaves the RTC channel before endCall, so the engine is not left joined to a
                // call the server no longer reports.
                if (callEngine.isInCall()) callEngine.leaveChannel()
                // Accepted calls the coordinator still holds are released here, since the server
                // reports none as active.
                incomingCallCoordinator.releaseStaleAccepted("restore_no_active")
                endCall(notifyServer = false)
                return true
            }

            // pendingOutgoing 时须 client_call_id 与服务端一致，否则不动状态
            if (pendingOutgoing != null
                && !matchesStartAckAuthority(pendingOutgoing.clientCallId, active.client_call_id, active.role)
            ) {
                return true
            }

            // callId 匹配守卫：本地通话 callId 与远端不同时，不覆盖 UI
            val localCallId = when (val uiSnapshot = stateAfterFetch) {
                is CallUIState.Outgoing -> uiSnapshot.callId
                is CallUIState.Incoming -> uiSnapshot.callId
                is CallUIState.Connected -> uiSnapshot.callId
                else -> ""
            }
            // An empty local id, in Idle or an unbound Outgoing, is never a mismatch, so an idle
            // device adopts the server's active call.
            val callIdMismatch = localCallId.isNotEmpty()
                && localCallId != active.call_id

            if (callIdMismatch) {
                return true
            }

            // 终态去重：active 恢复路径也检查终态
            if (callTerminationBus.isTerminal(active.call_id, active.event_version)) {
                // A call the termination bus already saw end is torn down, even though the server
                // still lists it.
                incomingCallCoordinator.releaseStaleAccepted("restore_terminal")
                endCall(notifyServer = false)
                return true
            }

            // Connected 路径
            if (active.status == 1) {
                // 取消 start ack watchdog 与接听超时，解除接听标记
                cancelStartAckWatchdog()
                // The accept is settled, because the server reports the call as answered.
                cancelAcceptTimeout()
                _isAccepting.value = false
                // 已接通：释放 coordinator 中的该通话
                incomingCallCoordinator.release(active.call_id, "restore_connected")
                // 已是同一通话的 Connected 且仍在频道中时不重复写入
                val current = _uiState.value
                // Skipping the rewrite when already connected and in the channel keeps startedAt
                // and avoids a second join attempt.
                val isAlreadyConnected = current is CallUIState.Connected
                    && current.callId == active.call_id
                    && callEngine.isInCall()
                if (!isAlreadyConnected) {
                    val peerInfo = active.peer_info
                    // startedAt uses the server's answered_at when present, so the call timer
                    // survives a restore; otherwise it starts now.
                    _uiState.value = CallUIState.Connected(
                        callId = active.call_id,
                        peerId = peerInfo.user_id,
                        peerName = peerInfo.nickname ?: "",  // String Nullable
                        peerAvatarKey = peerInfo.avatar_storage_key,
                        callType = active.call_type,
                        startedAt = active.answered_at ?: System.currentTimeMillis()
                    )
                    // 确保已加入 RTC 频道
                    ensureRtcJoined(active.call_id, active.call_type)
                }
            } else if (active.status == 0) {
                // 已是 Connected 时，ringing 快照不得覆盖
                val current = _uiState.value
                // A ringing snapshot read after the call connected is older than the local state
                // and is ignored.
                if (current is CallUIState.Connected) {
                    L.d("CALL: stale ringing snapshot ignored (connected) callId=${active.call_id}")
                    return true
                }

                // 恢复 Incoming/Outgoing 状态（role 以 server 为准）
                // 本地已在接听同一来电时跳过
                if (restoredIncoming == active.call_id) {
                    // The device is already accepting this very call, so the accept timeout, not
                    // the restore, decides it.
                    return true
                }
                val peerInfo = active.peer_info
                // The server's role decides which UI is rebuilt, whatever the local state was.
                if (active.role == "caller") {
                    // 我是 caller
                    cancelStartAckWatchdog()
                    // Rebuilt as bound and ringing. clientCallId comes from the server and may be
                    // null, which changes how handleStateChange treats a later ringing event with
                    // an IGNORE disposition.
                    _uiState.value = CallUIState.Outgoing(
                        callId = active.call_id,
                        clientCallId = active.client_call_id,
                        peerId = peerInfo.user_id,
                        peerName = peerInfo.nickname ?: "",  // String Nullable
                        peerAvatarKey = peerInfo.avatar_storage_key,
                        callType = active.call_type,
                        ringing = true
                    )
                    // caller Outgoing 到期驱动：用 ring_deadline_at 差值；已到期则走 conditional 收敛
                    val remainingMs = CallDeadline.remainingMs(
                        active.ring_deadline_at, active.server_time, System.currentTimeMillis()
                    )
                    // remainingMs comes from the server's deadline and server time together with
                    // the device clock. A positive value arms the shared deadline job, while zero
                    // or less goes straight to the server's conditional timeout action, which this
                    // coroutine awaits.
                    if (remainingMs > 0L) {
                        scheduleIncomingDeadline(active.call_id, remainingMs)
                    } else {
                        reconcileDeadlineWithConditionalAction(
                            active.call_id, restoreGeneration, "caller"
                        )
                    }
                } else {
                    // 我是 callee
                    val remainingMs = CallDeadline.remainingMs(
                        active.ring_deadline_at, active.server_time, System.currentTimeMillis()
                    )
                    // 仅 state=ringing 时保留 Incoming 并重排到期处理，否则直接结束
                    if (active.state != "ringing") {
                        // Any callee state other than ringing ends the call locally with no
                        // notice.
                        endCall(notifyServer = false)
                    } else {
                        _uiState.value = CallUIState.Incoming(
                            callId = active.call_id,
                            callerId = peerInfo.user_id,
                            callerName = peerInfo.nickname ?: "",  // String Nullable
                            callerAvatarKey = peerInfo.avatar_storage_key,
                            callType = active.call_type
                        )
                        if (remainingMs > 0L) {
                            scheduleIncomingDeadline(active.call_id, remainingMs)
                        } else {
                            // 已到期：走 conditional 收敛
                            reconcileDeadlineWithConditionalAction(
                                active.call_id, restoreGeneration, "callee"
                            )
                        }
                    }
                }
            }
            // Every branch that got a response returns true, including those that changed nothing.
            return true
        }
        // Only a current failure returns false, which makes restoreActiveCallWithRetry try again.
        if (result is Resource.Error) {
            if (!operationGeneration.isCurrent(restoreGeneration)) return true
            L.w("CALL: restoreActiveCall failed: ${result.message}")
        }
        return false
    }

    /** 订阅 WS 事件 */
    private fun observeWsEvents() {
        viewModelScope.launch {
            wsManager.events.collect(
                WsEventCollector(viewModel = this@CallViewModel, scope = this)
            )
        }
    }

    /** 订阅通话引擎事件 */
    private fun observeEngineEvents() {
        viewModelScope.launch {
            callEngine.events.collect(EngineEventCollector(viewModel = this@CallViewModel))
        }
    }

    internal fun handleIncoming(json: JsonObject) {
        // Only an Idle device takes a new incoming call; during any other state the message is
        // dropped, and no type 403 is sent.
        if (_uiState.value !is CallUIState.Idle) return
        // A missing or null call_id or caller_id throws through error(). The check below also
        // throws for a non-numeric or non-positive call id, a non-positive caller id, or a call
        // type outside 0 and 1.
        val callId = json.get("call_id")?.takeUnless { it.isJsonNull }?.asString
            ?: error("Type 402 缺少 call_id")
        val callerId = json.get("caller_id")?.takeUnless { it.isJsonNull }?.asLong
            ?: error("Type 402 缺少 caller_id")
        val callType = json.get("call_type")?.takeUnless { it.isJsonNull }?.asInt ?: 0
        val serverCallId = callId.toLongOrNull()
        check(serverCallId != null && serverCallId > 0L && callerId > 0L && callType >= 0 && callType < 2) {
            "Type 402 通话身份无效"
        }
        // A missing or unreadable event_version counts as 1 when checking the termination bus.
        val eventVersion = runCatching { json.get("event_version")?.asInt }.getOrNull() ?: 1
        if (callTerminationBus.isTerminal(callId, eventVersion)) {
            L.d("CALL: ignored delayed incoming after terminal control callId=$callId")
            return
        }
        val callerInfo = json.get("caller_info")?.takeUnless { it.isJsonNull }?.asJsonObject
        val nickname = callerInfo?.get("nickname")?.takeUnless { it.isJsonNull }?.asString
        val avatarKey = callerInfo?.get("avatar_storage_key")?.takeUnless { it.isJsonNull }?.asString
        val ringDeadlineAt = runCatching { json.get("ring_deadline_at")?.takeUnless { it.isJsonNull }?.asLong }.getOrNull()
        val serverTime = runCatching { json.get("server_time")?.takeUnless { it.isJsonNull }?.asLong }.getOrNull()
        // Invalidated before publishing the new state, so work still pending from an earlier call
        // cannot act on this one.
        operationGeneration.invalidate()
        _uiState.value = CallUIState.Incoming(callId, callerId, nickname ?: "", avatarKey, callType)
        // Use the server's ring deadline when it is consistent, otherwise fall back to 30s
        val remainingMs = if (ringDeadlineAt != null && serverTime != null && ringDeadlineAt > serverTime) {
            // The server's deadline is used only when both values are present and the deadline is
            // after server_time. For example, ring_deadline_at 1 000 030 000 with server_time 1
            // 000 000 000 gives a 30 000 ms window, adjusted by CallDeadline; otherwise a fixed 30
            // 000 ms applies.
            CallDeadline.remainingMs(ringDeadlineAt, serverTime, System.currentTimeMillis())
        } else {
            30_000L
        }
        // An already-expired deadline is reconciled with the server instead of ringing. In that
        // case no deadline is scheduled and no type 403 is sent.
        if (remainingMs <= 0L) {
            val generation = operationGeneration.snapshot()
            viewModelScope.launch { reconcileRingingDeadline(callId, generation, "callee") }
            return
        }
        scheduleIncomingDeadline(callId, remainingMs)
        // Uses the monotonic elapsed-realtime clock, so the local deadline is not shifted by
        // wall-clock changes. restoreIncomingFromAuthority falls back to it when the server cannot
        // be reached.
        val fallbackExpiresAtElapsedMs = SystemClock.elapsedRealtime() + remainingMs
        viewModelScope.launch { reconcileIncomingAuthority(callId, fallbackExpiresAtElapsedMs) }
        // The type 403 message goes out last, after the state, the deadline and the authority
        // check are in place.
        wsManager.send(gson.toJson(mapOf("type" to 403, "call_id" to callId)))
    }

    internal fun handlePeerRinging(json: JsonObject) {
        val callId = json.get("call_id")?.asString ?: return
        val clientCallId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
        // CURRENT binds the server's call id to the attempt's Outgoing state, unless that state is
        // already bound to a different id.
        when (startAttemptTracker.classifyRinging(clientCallId)) {
            CallStartAttemptTracker.RingingDisposition.CURRENT -> {
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                if (current.callId.isNotEmpty() && current.callId != callId) return
                cancelStartAckWatchdog()
                _uiState.value = current.copy(callId = callId, ringing = true)
                applyOutgoingRingDeadline(json, callId)
            }
            CallStartAttemptTracker.RingingDisposition.IGNORE -> {
                // An id this device cancelled as stale is swallowed once and removed. Otherwise
                // only an Outgoing already bound to the same id is marked ringing.
                if (cancelledServerCallIds.remove(callId)) return
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                if (current.callId != callId) return
                _uiState.value = current.copy(ringing = true)
                applyOutgoingRingDeadline(json, callId)
            }
            CallStartAttemptTracker.RingingDisposition.CANCEL_STALE -> {
                // A ringing event for a stale attempt is remembered and cancelled, so its echo is
                // not mistaken for the current call.
                rememberCancelledServerCall(callId)
                wsManager.send(gson.toJson(mapOf("type" to 407, "call_id" to callId)))
            }
        }
    }

    /**
     * 处理 ws 下发的通话状态变化（accepted / ringing / 结束类事件等）。
     */
    fun handleStateChange(json: JsonObject) {
        // callId may be empty here; only the action field is required, and an event without one is
        // ignored.
        val callId = json.get("call_id")?.asString.orEmpty()
        val action = json.get("action")?.asString ?: return
        val msg = json.get("msg")?.asString

        when (action) {
            "offline", "busy", "rejected_by_relationship" -> {
                // These refusals end only an unbound Outgoing whose client_call_id matches and
                // which the tracker reports as CURRENT. A bound call ignores them.
                val current = _uiState.value
                val clientCallId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
                if (current is CallUIState.Outgoing && current.callId.isEmpty() && current.clientCallId == clientCallId) {
                    when (startAttemptTracker.classifyRinging(clientCallId)) {
                        RingingDisposition.CURRENT -> {
                            msg?.let { _toasts.tryEmit(it) }
                            endCall(notifyServer = false)
                        }
                        RingingDisposition.IGNORE,
                        RingingDisposition.CANCEL_STALE -> Unit
                    }
                }
            }
            "ringing" -> {
                // CURRENT falls through to binding. CANCEL_STALE cancels the server call when an
                // id is present. IGNORE falls through only for an Outgoing with no client call id
                // that is already bound to this call id.
                val clientCallId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
                when (startAttemptTracker.classifyRinging(clientCallId)) {
                    RingingDisposition.CURRENT -> Unit
                    RingingDisposition.CANCEL_STALE -> {
                        if (callId.isNotEmpty()) {
                            rememberCancelledServerCall(callId)
                            wsManager.send(gson.toJson(mapOf("type" to 407, "call_id" to callId)))
                        }
                        return
                    }
                    RingingDisposition.IGNORE -> {
                        val current = _uiState.value as? CallUIState.Outgoing
                        if (current?.clientCallId != null || current?.callId != callId) {
                            return
                        }
                    }
                }
                // Binds the call id without setting the ringing flag, unlike handlePeerRinging.
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                cancelStartAckWatchdog()
                _uiState.value = current.copy(callId = callId)
                applyOutgoingRingDeadline(json, callId)
            }
            "timeout", "rejected", "ended", "cancelled" -> {
                // Captured before the signal is published, so the match below uses the state as it
                // was when the event arrived.
                val boundCallId = when (val state = _uiState.value) {
                    is CallUIState.Outgoing -> state.callId
                    is CallUIState.Incoming -> state.callId
                    is CallUIState.Connected -> state.callId
                    else -> ""
                }
                if (callId.isNotEmpty()) {
                    // A missing event_version counts as 3. The signal is published even when the
                    // event matches no local call, so a later incoming or restore for that id is
                    // treated as terminal.
                    val eventVersion = runCatching { json.get("event_version")?.asInt }
                        .getOrNull() ?: 3
                    callTerminationBus.publish(
                        CallTerminationSignal(
                            callId = callId,
                            eventVersion = eventVersion,
                            message = if (action == "timeout") "无人接听" else "通话已结束"
                        )
                    )
                }

                val currentOutgoing = _uiState.value as? CallUIState.Outgoing
                // The call is torn down only when the event names the bound call or the current
                // unbound attempt.
                if (!matchesBoundCall(callId, boundCallId) &&
                    !matchesCurrentUnboundAttempt(json, currentOutgoing)             ) return
                // 先停引擎再 endCall()
                if (callEngine.isInCall()) callEngine.leaveChannel()
                endCall(notifyServer = false)
            }
            "accepted" -> {
                val current = _uiState.value as? CallUIState.Outgoing
                // An unbound attempt is bound first, so that handleAccepted's matchesBoundCall
                // sees the id. matchesCurrentUnboundAttempt returns false for a null state, so
                // current is non-null when it is dereferenced.
                if (matchesCurrentUnboundAttempt(json, current)) {
                    cancelStartAckWatchdog()
                    _uiState.value = current!!.copy(callId = callId)
                }
                handleAccepted(json, callId)
            }
        }
    }

    private fun handleAccepted(json: JsonObject, callId: String) {
        val current = currentCallId()
        // Events for any call other than the bound one are ignored before any timer is touched.
        if (!matchesBoundCall(callId, current)) return
        cancelAcceptTimeout()
        incomingDeadlineJob?.cancel()
        incomingDeadlineJob = null
        val exceptDeviceId = json.get("except_device_id")?.asString
        // When the event names a device, only that device moves on to Connected. Any other device
        // clears its accepting flag and keeps its state, with its accept and ring timers already
        // cancelled.
        if (!exceptDeviceId.isNullOrEmpty()) {
            val localDeviceId = DeviceUtils.getDeviceId(appContext)
            if (localDeviceId != exceptDeviceId) {
                _isAccepting.value = false
                return
            }
        }
        _isAccepting.value = false
        // The coordinator releases the call before the state becomes Connected.
        incomingCallCoordinator.release(callId, "accepted_ws")

        // The list order must match the casts below: type, peer id, name, avatar key (which may be
        // null, as the states hold it).
        val (callType, peerId, peerName, peerAvatarKey) = when (val s = _uiState.value) {
            is CallUIState.Outgoing -> s.let { listOf(it.callType, it.peerId, it.peerName, it.peerAvatarKey) }
            is CallUIState.Incoming -> s.let { listOf(it.callType, it.callerId, it.callerName, it.callerAvatarKey) }
            else -> return
        }

        // The casts restore the element types that the destructured list lost; they hold because
        // both branches build the list in the same order.
        @Suppress("UNCHECKED_CAST")
        val cType = callType as Int
        @Suppress("UNCHECKED_CAST")
        val pId = peerId as Long
        @Suppress("UNCHECKED_CAST")
        val pName = peerName as String
        @Suppress("UNCHECKED_CAST")
        val pAvatarKey = peerAvatarKey as String?

        _uiState.value = CallUIState.Connected(
            callId = callId,
            peerId = pId,
            peerName = pName,
            peerAvatarKey = pAvatarKey,
            callType = cType,
            startedAt = System.currentTimeMillis()
        )

        // Connected is published first, because ensureRtcJoined proceeds only when the state is
        // Connected to this call id.
        ensureRtcJoined(callId, cType)
    }

    // ========== 去电振铃截止时间 ==========
    /** 按 ringing 下发的截止时间处理去电振铃：已过期立即对账，否则按剩余时长定时。 */
    private fun applyOutgoingRingDeadline(json: JsonObject, callId: String) {
        // remaining is null when the payload has no usable deadline; zero or less means the
        // deadline has already passed.
        val remaining = CallDeadline.remainingMsFromRingingPayload(json, System.currentTimeMillis())
        if (remaining != null) {
            if (remaining <= 0L) {
                // The expired case re-checks that the Outgoing is still bound to this id before
                // asking the server.
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                if (current.callId != callId) return
                val generation = operationGeneration.snapshot()
                viewModelScope.launch {
                    reconcileRingingDeadline(callId, generation, "caller")
                }
            } else {
                scheduleIncomingDeadline(callId, remaining)
            }
            return
        }
        // 没有截止时间时交给 reconcileOutgoingRingDeadline 对账。
        val generation = operationGeneration.snapshot()
        // Without a payload deadline, the server's state for the call decides the deadline.
        viewModelScope.launch {
            reconcileOutgoingRingDeadline(callId, generation)
        }
    }

    private suspend fun reconcileOutgoingRingDeadline(callId: String, generation: Long) {
        when (val result = callRepository.fetchState(callId)) {
            is Resource.Success -> {
                // The generation and the bound Outgoing are checked again after the fetch, because
                // the call may have changed while it ran.
                if (!operationGeneration.isCurrent(generation)) return
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                if (current.callId != callId) return
                // No state on the server means the call no longer exists there, so it is ended
                // locally.
                val state = result.data ?: run {
                    endCall(notifyServer = false)
                    return
                }
                if (callTerminationBus.isTerminal(callId, state.event_version)) {
                    endCall(notifyServer = false); return
                }
                when (ringDeadlineAuthorityDisposition(
                    expectedCallId = callId,
                    localRole = "caller",
                    authorityCallId = state.call_id,
                    authorityRole = state.role,
                    authorityStatus = state.status,
                    authorityState = state.state,
                    acceptedByThisDevice = state.accepted_by_this_device
                )) {
                    RingDeadlineAuthorityDisposition.RESTORE_CONNECTED ->
                        restoreConnectedFromDeadlineAuthority(callId, generation, state)
                    RingDeadlineAuthorityDisposition.CONTINUE_RINGING -> {
                        // Still ringing: a future deadline is rescheduled, while a passed one goes
                        // to the conditional timeout action.
                        val deadline = com.example.ppim.data.call.CallDeadline.remainingMs(
                            state.ring_deadline_at, state.server_time, System.currentTimeMillis()
                        )
                        if (deadline > 0L) scheduleIncomingDeadline(callId, deadline)
                        else reconcileDeadlineWithConditionalAction(callId, generation, "caller")
                    }
                    RingDeadlineAuthorityDisposition.END_LOCAL -> endCall(notifyServer = false)
                }
            }
            is Resource.Error -> {
                L.w("CALL: outgoing deadline reconciliation failed callId=$callId: ${result.message}")
                // On a fetch error, the conditional timeout action runs only if this device is
                // still the caller for this call.
                if (currentRingingRole(generation, callId) == "caller")
                    reconcileDeadlineWithConditionalAction(callId, generation, "caller")
            }
            is Resource.Loading -> Unit
        }
    }

    /**
     * Starts an RTC join for the given call when the current UI state is Connected to that
     * callId and the join gate admits a new attempt.
     */
    private fun ensureRtcJoined(callId: String, callType: Int) {
        val connected = _uiState.value as? CallUIState.Connected ?: return
        if (connected.callId != callId) return
        // A null ticket means the gate admits no new join for this id, so no job starts.
        val ticket = rtcJoinGate.tryBegin(callId) ?: return
        // Replaces any running join job, so only one fetchTokenAndJoin runs at a time.
        rtcJoinJob?.cancel()
        rtcJoinJob = viewModelScope.launch { fetchTokenAndJoin(ticket, callType) }
    }

    /**
     * Fetches the token and joins the RTC channel.
     */
    private suspend fun fetchTokenAndJoin(joinTicket: CallJoinGate.Ticket, callType: Int) {
        val callId = joinTicket.callId
        // Snapshot taken at launch; each later step compares against it.
        val generation = operationGeneration.snapshot()
        // The existing ticket is reused if it can be bound to this call id; otherwise a new
        // session starts with the owner call:<id>, and its ticket replaces foregroundTicket.
        val foregroundSessionTicket = foregroundTicket
            ?.takeIf { foregroundSession.bind(it, callId) }
            ?: foregroundSession.begin("call:$callId", callType == 1, "正在接通")
                .also { foregroundTicket = it }
        // A missing or never-ready foreground session finishes the join ticket and tears the call
        // down through failConnectedSetup, which sends a type 408 and a hangup.
        if (foregroundSessionTicket == null) {
            rtcJoinGate.finish(joinTicket)
            failConnectedSetup(callId, generation, "无法启动通话服务，请返回应用重试")
            return
        }
        if (!foregroundSession.awaitReady(foregroundSessionTicket)) {
            rtcJoinGate.finish(joinTicket)
            failConnectedSetup(callId, generation, "无法启动通话服务，请返回应用重试")
            return
        }
        // The call or the join attempt may have changed while waiting for the foreground service.
        if (!isCurrentConnected(generation, callId) || !rtcJoinGate.isCurrent(joinTicket)) return
        // The token is fetched only after the foreground session is ready.
        when (val result = callRepository.fetchToken(callId)) {
            is Resource.Success -> {
                // Re-checked after the fetch: the same generation, still Connected to this id, not
                // terminal at event version 2, and the same join ticket.
                val stillCurrent = operationGeneration.isCurrent(generation) &&
                    (_uiState.value as? CallUIState.Connected)?.callId == callId &&
                    !callTerminationBus.isTerminal(callId, 2) &&
                    rtcJoinGate.isCurrent(joinTicket)
                if (!stillCurrent) {
                    L.d("CALL: ignored stale RTC token response callId=$callId")
                    return
                }
                val tokenResponse = result.data ?: run {
                    rtcJoinGate.finish(joinTicket)
                    failConnectedSetup(callId, generation, "获取通话凭证失败")
                    return
                }
                // The session is checked once more just before joining, because it may have
                // stopped during the token request.
                if (!foregroundSession.isReady(foregroundSessionTicket)) {
                    rtcJoinGate.finish(joinTicket)
                    failConnectedSetup(callId, generation, "通话服务已停止，请重试")
                    return
                }
                // Exceptions from the engine count as a failed join, but cancellation is rethrown
                // so an endCall in the meantime still stops the coroutine.
                val joined = try {
                    callEngine.joinChannel(
                        tokenResponse.app_id,
                        tokenResponse.token,
                        tokenResponse.channel_name,
                        tokenResponse.uid,
                        callType == 1
                    )
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    L.e("CALL: joinChannel threw callId=$callId", error)
                    false
                }
                if (!joined || !rtcJoinGate.isCurrent(joinTicket)) {
                    rtcJoinGate.finish(joinTicket)
                    failConnectedSetup(callId, generation, "加入通话失败")
                    return
                }
                // Recorded before checking the channel, so completeRtcJoin can match a
                // confirmation that arrives from either path.
                pendingRtcJoin = PendingRtcJoin(joinTicket, generation, tokenResponse)
                // If the engine is already in the channel, the join completes now; otherwise a
                // watchdog coroutine runs failJoinAfterTimeout for this ticket, and
                // completeRtcJoin cancels it.
                if (callEngine.isJoinedChannel(tokenResponse.channel_name)) {
                    completeRtcJoin(tokenResponse.channel_name, tokenResponse.uid.toInt())
                } else {
                    rtcJoinWatchdogJob?.cancel()
                    rtcJoinWatchdogJob = viewModelScope.launch {
                        failJoinAfterTimeout(joinTicket, generation, callId)
                    }
                }
            }
            is Resource.Error -> {
                val stillCurrent = operationGeneration.isCurrent(generation) &&
                    (_uiState.value as? CallUIState.Connected)?.callId == callId &&
                    !callTerminationBus.isTerminal(callId, 2) &&
                    rtcJoinGate.isCurrent(joinTicket)
                // A token error for a stale join is dropped; a current one ends the call with the
                // server's message.
                if (!stillCurrent) return
                rtcJoinGate.finish(joinTicket)
                failConnectedSetup(callId, generation, result.message ?: "获取通话凭证失败")
            }
            is Resource.Loading -> Unit
        }
    }

    internal fun handleDismiss(json: JsonObject) {
        // A dismiss that excludes this device is meant for the other devices only.
        val exceptDeviceId = json.get("except_device_id")?.asString
        if (!exceptDeviceId.isNullOrEmpty() && DeviceUtils.getDeviceId(appContext) == exceptDeviceId) return
        // Any named call is published as terminal, with a default event version of 3, even if it
        // is not the one shown.
        val callId = runCatching { json.get("call_id")?.asString }.getOrNull()
        if (!callId.isNullOrEmpty()) {
            val eventVersion = runCatching { json.get("event_version")?.asInt }.getOrNull() ?: 3
            callTerminationBus.publish(CallTerminationSignal(callId, eventVersion, "通话已结束"))
        }
        // Only a ringing Incoming is dismissed here; Outgoing and Connected states are left alone.
        val incoming = _uiState.value as? CallUIState.Incoming
        if (matchesBoundCall(callId, incoming?.callId)) {
            endCall(false)
        }
    }

    /** 通话接通后启动维护：token 续期、心跳循环与硬上限计时。 */
    private fun startCallMaintenance(
        callId: String,
        expireAt: Long,
        hardEndAt: Long,
        renewBeforeSec: Int,
        heartbeatIntervalSec: Int
    ) {
        // Marks the foreground session as connected, then stores the hard end before renewal and
        // the heartbeat are scheduled.
        foregroundTicket?.let { foregroundSession.connected(it) }
        currentHardEndAt = hardEndAt
        scheduleTokenRenew(callId, expireAt, hardEndAt, renewBeforeSec)
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            runCallHeartbeat(heartbeatIntervalSec, callId)
        }
        hardEndJob?.cancel()
        // A hard end of 0 or less means no hard-end job, and any earlier one stays cancelled.
        if (hardEndAt > 0) {
            val terminalGeneration = operationGeneration.snapshot()
            hardEndJob = viewModelScope.launch {
                enforceHardEnd(hardEndAt, terminalGeneration, callId)
            }
        }
    }

    /** Agora join 成功回执：确认仍是当前加入后记录 uid 并启动通话维护。 */
    internal fun completeRtcJoin(channel: String, uid: Int) {
        // Four checks must all pass: the same channel, the same join ticket, still Connected in
        // the same generation, and the engine reporting the channel as joined. Otherwise the
        // callback is ignored and the pending join is kept.
        val pending = pendingRtcJoin ?: return
        val callId = pending.ticket.callId
        if (pending.token.channel_name != channel ||
            !rtcJoinGate.isCurrent(pending.ticket) ||
            !isCurrentConnected(pending.generation, callId) ||
            !callEngine.isJoinedChannel(channel)
        ) {
            L.d("CALL: ignored stale RTC join callback channel=$channel")
            return
        }
        // If the gate refuses markJoined, the pending join and the watchdog are left in place.
        if (!rtcJoinGate.markJoined(pending.ticket)) return
        rtcJoinGate.finish(pending.ticket)
        pendingRtcJoin = null
        rtcJoinWatchdogJob?.cancel()
        rtcJoinWatchdogJob = null
        _myUid.value = uid
        val token = pending.token
        // Maintenance starts only after the join completes, so heartbeats and renewal never run
        // for a channel that was not joined.
        startCallMaintenance(callId, token.expire_at, token.hard_end_at, token.renew_before_sec, token.heartbeat_interval_sec)
    }

    /** 当前 Connected 通话的 pending join 失败：结束加入登记并走连接失败处理。 */
    internal fun failPendingRtcJoin(message: String) {
        val pending = pendingRtcJoin ?: return
        val callId = pending.ticket.callId
        // A failure for a call that is no longer current is ignored, and the pending join stays
        // for endCall to clear.
        if (!isCurrentConnected(pending.generation, callId)) return
        rtcJoinGate.finish(pending.ticket)
        pendingRtcJoin = null
        rtcJoinWatchdogJob?.cancel()
        rtcJoinWatchdogJob = null
        failConnectedSetup(callId, pending.generation, message)
    }

    /** 只处理仍 Connected 的同一通话：提示、发送 408 通知、离开频道并挂断。 */
    internal fun failConnectedSetup(callId: String, generation: Long, message: String) {
        // Acts only for the same Connected call in the same generation, so a repeated failure
        // sends nothing twice. The server is told over WebSocket with type 408 and through a
        // hangup request that runs after the local reset.
        if (!isCurrentConnected(generation, callId)) return
        _toasts.tryEmit(message)
        val notice = gson.toJson(mapOf("type" to 408, "call_id" to callId))
        wsManager.send(notice)
        callEngine.leaveChannel()
        endCall(notifyServer = false)
        viewModelScope.launch {
            callRepository.act(callId, ACTION_HANGUP)
        }
    }

    /**
     * 接听超时后回查权威状态（最多 3 次，间隔 500ms）；
     * 拿到状态则交由权威裁决，否则走有界挂断。
     */
    private suspend fun reconcileTimedOutAccept(callId: String, generation: Long) {
        // A successful fetch, even one with null data, is handed to the authority step. Only three
        // errors in a row lead to the bounded hangup, about 1 s of delays plus three requests.
        repeat(3) { attempt ->
            if (!isCurrentAccepting(generation, callId)) return
            when (val state = callRepository.fetchState(callId)) {
                is Resource.Success -> {
                    if (!isCurrentAccepting(generation, callId)) return
                    reconcileTimedOutAcceptAuthority(callId, generation, state.data)
                    return
                }
                is Resource.Error, is Resource.Loading -> {
                    if (attempt + 1 < 3) delay(500)
                }
            }
        }
        boundedAcceptTimeoutHangup(callId, generation)
    }

    private suspend fun reconcileTimedOutAcceptAuthority(
        callId: String,
        generation: Long,
        authority: CallStateResponse?
    ) {
        if (!isCurrentAccepting(generation, callId)) return
        // A missing or terminal authority ends locally without asking the server again.
        if (authority == null || callTerminationBus.isTerminal(callId, authority.event_version)) {
            endCall(notifyServer = false)
            return
        }
        when (acceptTimeoutAuthorityDisposition(
            callId,
            authority.call_id,
            authority.role,
            authority.status,
            authority.state,
            authority.accepted_by_this_device
        )) {
            AcceptTimeoutAuthorityDisposition.RESTORE_CONNECTED -> {
                restoreConnectedFromDeadlineAuthority(callId, generation, authority)
            }
            AcceptTimeoutAuthorityDisposition.REJECT_IF_RINGING -> {
                // 条件拒绝；返回的状态若已接通则恢复通话，否则提示超时并结束。
                val recoveryBody = callRepository.act(callId, ACTION_REJECT_IF_RINGING)
                if (recoveryBody !is Resource.Success) {
                    boundedAcceptTimeoutHangup(callId, generation)
                    return
                }
                // The state must still be accepting this call after the request, otherwise another
                // path already settled it.
                if (!isCurrentAccepting(generation, callId)) return
                val recovered = recoveryBody.data
                // If the returned state shows the call answered by this device's disposition, the
                // call is restored as Connected; any other result ends it with an accept-timeout
                // toast.
                if (
                    recovered != null &&
                    !callTerminationBus.isTerminal(callId, recovered.event_version) &&
                    acceptTimeoutAuthorityDisposition(
                        callId,
                        recovered.call_id,
                        recovered.role,
                        recovered.status,
                        recovered.state,
                        recovered.accepted_by_this_device
                    ) == AcceptTimeoutAuthorityDisposition.RESTORE_CONNECTED
                ) {
                    restoreConnectedFromDeadlineAuthority(callId, generation, recovered)
                } else {
                    _toasts.tryEmit("接听超时")
                    endCall(notifyServer = false)
                }
            }
            AcceptTimeoutAuthorityDisposition.END_LOCAL -> {
                endCall(notifyServer = false)
            }
        }
    }

    private suspend fun boundedAcceptTimeoutHangup(callId: String, generation: Long) {
        if (!isCurrentAccepting(generation, callId)) return
        // The toast goes first, then the hangup request, whose result is ignored. The local end
        // happens only if nothing else settled the call during the request.
        _toasts.tryEmit("接听状态确认失败，正在结束通话")
        callRepository.act(callId, ACTION_HANGUP)
        if (!isCurrentAccepting(generation, callId)) return
        endCall(notifyServer = false)
    }

    /**
     * True only for the same generation, a pending accept, and an Incoming state for this call id.
     */
    private fun isCurrentAccepting(generation: Long, callId: String): Boolean =
        operationGeneration.isCurrent(generation) &&
            _isAccepting.value &&
            (_uiState.value as? CallUIState.Incoming)?.callId == callId

    private fun scheduleTokenRenew(callId: String, expireAt: Long, hardEndAt: Long, renewBeforeSec: Int) {
        tokenRenewJob?.cancel()
        // The token already lasts until the call's hard end, so no renewal is needed.
        if (hardEndAt > 0 && expireAt >= hardEndAt - 1_500) {
            tokenRenewJob = null
            return
        }
        val generation = operationGeneration.snapshot()
        tokenRenewJob = viewModelScope.launch {
            // For a token expiring one hour from now with renew_before_sec 60, the delay is 3 540
            // 000 ms. A delay of zero or less refreshes at once.
            val delayMs = expireAt - renewBeforeSec * 1_000L - System.currentTimeMillis()
            if (delayMs > 0) delay(delayMs)
            if (isCurrentConnected(generation, callId)) requestTokenRefresh(callId, false)
        }
    }

    internal fun requestTokenRefresh(callId: String, fatalOnFailure: Boolean) {
        val generation = operationGeneration.snapshot()
        if (!isCurrentConnected(generation, callId)) return
        // An active refresh job absorbs any further request, including the fatal retry that waits
        // on it.
        if (tokenRefreshJob?.isActive == true) return
        // Within 60 s of the hard end, no refresh is attempted, even when fatalOnFailure is true.
        if (currentHardEndAt > 0 && currentHardEndAt - System.currentTimeMillis() <= 60_000L) return
        tokenRefreshJob = viewModelScope.launch {
            when (val result = callRepository.fetchToken(callId)) {
                is Resource.Success -> {
                    if (!isCurrentConnected(generation, callId)) return@launch
                    val token = result.data
                    val connected = _uiState.value as? CallUIState.Connected
                    // A null token, a changed call or a failed engine renewal counts as failure;
                    // it is fatal only on the retry path.
                    if (token == null || connected?.callId != callId || !callEngine.renewToken(token.token)) {
                        if (fatalOnFailure) failExpiredCall(callId, generation)
                        return@launch
                    }
                    // Only a positive hard end replaces the stored one. The next renewal is
                    // chained from the new expiry.
                    if (token.hard_end_at > 0) currentHardEndAt = token.hard_end_at
                    scheduleTokenRenew(callId, token.expire_at, currentHardEndAt, token.renew_before_sec)
                }
                is Resource.Error -> {
                    if (!isCurrentConnected(generation, callId)) return@launch
                    L.w("CALL: renew token failed: ${result.message}")
                    if (fatalOnFailure) {
                        failExpiredCall(callId, generation)
                    } else {
                        // A first failure schedules a single fatal retry. It joins
                        // tokenRefreshJob, which is still the job running this code, so
                        // requestTokenRefresh passes its in-flight guard; a second failure ends
                        // the call.
                        tokenRenewJob?.cancel()
                        tokenRenewJob = viewModelScope.launch {
                            tokenRefreshJob?.join()
                            if (isCurrentConnected(generation, callId)) requestTokenRefresh(callId, true)
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    /**
     * Mirrors failConnectedSetup: a toast, a type 408 notice, leaving the channel, the local
     * reset, then a hangup request.
     */
    private fun failExpiredCall(callId: String, generation: Long) {
        if (!isCurrentConnected(generation, callId)) return
        _toasts.tryEmit("通话凭证续签失败")
        val msg = gson.toJson(mapOf("type" to 408, "call_id" to callId))
        wsManager.send(msg)
        if (callEngine.isInCall()) callEngine.leaveChannel()
        endCall(notifyServer = false)
        viewModelScope.launch { callRepository.act(callId, "hangup") }
    }

    override fun onCleared() {
        // viewModelScope is already cancelled at this point, so server requests go through
        // applicationScope. An accepting Incoming gets a hangup, a Connected call is torn down and
        // hung up, and a bound Outgoing is cancelled; other states send nothing.
        val currentState = _uiState.value
        if (currentState is CallUIState.Incoming && _isAccepting.value) {
            L.w("CALL: ViewModel cleared mid-accept, reconciling hangup callId=${currentState.callId}")
            val callId = currentState.callId
            applicationScope.launch {
                callRepository.act(callId, "hangup")
            }
        }
        if (currentState is CallUIState.Connected) {
            L.w("CALL: ViewModel cleared during connected call, tearing down callId=${currentState.callId}")
            if (callEngine.isInCall()) callEngine.leaveChannel()
            incomingCallCoordinator.release(currentState.callId, "vm_cleared")
            applicationScope.launch { callRepository.act(currentState.callId, "hangup") }
        }
        if (currentState is CallUIState.Outgoing && currentState.callId.isNotBlank()) {
            applicationScope.launch { callRepository.act(currentState.callId, "cancel") }
        }
        // Only the foreground ticket is released here; the other jobs stop with viewModelScope.
        releaseForeground("vm_cleared")
        super.onCleared()
    }

    /** Releases the call foreground session held by the current ticket. */
    internal fun releaseForeground(reason: String) {
        // Releases the session and forgets the ticket, so a second release does nothing.
        foregroundTicket?.let { foregroundSession.release(it, reason) }
        foregroundTicket = null
    }

    /** 状态完整回到 Idle 并释放所有通话资源。 */
    internal fun endCall(notifyServer: Boolean) {
        // The call id is read before the state is reset, so the coordinator releases the right
        // call.
        val callId = currentCallId().takeIf { it.isNotEmpty() }
        if (callId != null) incomingCallCoordinator.release(callId, "end")
        // Invalidated before anything else, so any coroutine that resumes during or after this
        // reset sees a stale generation.
        operationGeneration.invalidate()
        cancelAcceptTimeout()
        incomingDeadlineJob?.cancel()
        incomingDeadlineJob = null
        cancelStartAckWatchdog()
        rtcJoinJob?.cancel()
        rtcJoinJob = null
        rtcJoinWatchdogJob?.cancel()
        rtcJoinWatchdogJob = null
        pendingRtcJoin = null
        // Invalidating the gate makes any outstanding join ticket stale, so a late engine callback
        // cannot complete a join.
        rtcJoinGate.invalidate()
        tokenRenewJob?.cancel()
        tokenRenewJob = null
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
        heartbeatJob?.cancel()
        heartbeatJob = null
        hardEndJob?.cancel()
        hardEndJob = null
        currentHardEndAt = 0L
        releaseForeground("call_ended")
        prepareAcceptJob?.cancel()
        prepareAcceptJob = null
        _isPreparingCall.value = false
        // Idle is published only after every job is cancelled, so no job can act on the Idle
        // state.
        _uiState.value = CallUIState.Idle
        _isAccepting.value = false
        _myUid.value = null
        _remoteUid.value = null
        _peerVideoMutedByPeer.value = false
        _peerAudioMutedByPeer.value = false
        _peerVideoFrozen.value = false
        // Clears the tracker rather than cancelling the attempt, so a later start can begin at
        // once.
        startAttemptTracker.clearCurrent()
    }

    private fun ownsStartAttempt(attempt: CallStartAttemptTracker.Attempt): Boolean =
        startAttemptTracker.isCurrent(attempt)

    /**
     * An attempt counts as preparing while it owns the tracker and the state is still Idle, before
     * its Outgoing state is published.
     */
    private fun isCurrentPreparingStartAttempt(attempt: CallStartAttemptTracker.Attempt): Boolean =
        ownsStartAttempt(attempt) && _uiState.value is CallUIState.Idle

    private fun finishPreparingStartAttempt(attempt: CallStartAttemptTracker.Attempt) {
        if (ownsStartAttempt(attempt)) startAttemptTracker.clearCurrent()
    }

    // ── 内部状态收敛 ─────────────────────────────────────────────────────────
    internal suspend fun reconcileRingingDeadline(
        callId: String,
        generation: Long,
        localRole: String
    ) {
        when (val state = callRepository.fetchState(callId)) {
            is Resource.Success -> {
                // The role is checked after the fetch: if the call changed, connected, or the
                // generation moved, the result is dropped.
                if (currentRingingRole(generation, callId) != localRole) return
                val authority = state.data
                if (authority == null || callTerminationBus.isTerminal(callId, authority.event_version)) {
                    endCall(false)
                    return
                }
                when (
                    ringDeadlineAuthorityDisposition(
                        expectedCallId = callId,
                        localRole = localRole,
                        authorityCallId = authority.call_id,
                        authorityRole = authority.role,
                        authorityStatus = authority.status,
                        authorityState = authority.state,
                        acceptedByThisDevice = authority.accepted_by_this_device
                    )
                ) {
                    RingDeadlineAuthorityDisposition.RESTORE_CONNECTED -> {
                        restoreConnectedFromDeadlineAuthority(callId, generation, authority)
                        return
                    }
                    RingDeadlineAuthorityDisposition.END_LOCAL -> {
                        endCall(false)
                        return
                    }
                    RingDeadlineAuthorityDisposition.CONTINUE_RINGING -> Unit
                }
                // A callee that is accepting is left to the accept timeout instead of being timed
                // out here.
                if (localRole == "callee" && _isAccepting.value) return
                val remainingMs = CallDeadline.remainingMs(
                    ringDeadlineAt = authority.ring_deadline_at,
                    serverTime = authority.server_time,
                    deviceNow = System.currentTimeMillis()
                )
                // A future deadline is rescheduled; a passed one asks the server to apply its
                // timeout.
                if (remainingMs > 0L) {
                    scheduleIncomingDeadline(callId, remainingMs)
                } else {
                    reconcileDeadlineWithConditionalAction(callId, generation, localRole)
                }
            }
            is Resource.Error -> {
                if (currentRingingRole(generation, callId) != localRole) return
                if (localRole == "callee" && _isAccepting.value) return
                reconcileDeadlineWithConditionalAction(callId, generation, localRole)
            }
            else -> Unit
        }
    }

    private suspend fun reconcileDeadlineWithConditionalAction(
        callId: String,
        generation: Long,
        localRole: String
    ) {
        if (currentRingingRole(generation, callId) != localRole) return
        // Posts timeout_if_expired and treats the returned state as the authority: a null or
        // terminal state ends the call, and a restore or end disposition is applied.
        when (val action = callRepository.act(callId, "timeout_if_expired")) {
            is Resource.Success -> {
                if (currentRingingRole(generation, callId) != localRole) return
                val authority = action.data
                if (authority == null || callTerminationBus.isTerminal(callId, authority.event_version)) {
                    endCall(false)
                    return
                }
                when (
                    ringDeadlineAuthorityDisposition(
                        expectedCallId = callId,
                        localRole = localRole,
                        authorityCallId = authority.call_id,
                        authorityRole = authority.role,
                        authorityStatus = authority.status,
                        authorityState = authority.state,
                        acceptedByThisDevice = authority.accepted_by_this_device
                    )
                ) {
                    RingDeadlineAuthorityDisposition.RESTORE_CONNECTED ->
                        restoreConnectedFromDeadlineAuthority(callId, generation, authority)
                    RingDeadlineAuthorityDisposition.END_LOCAL -> endCall(false)
                    RingDeadlineAuthorityDisposition.CONTINUE_RINGING -> {
                        val remainingMs = CallDeadline.remainingMs(
                            ringDeadlineAt = authority.ring_deadline_at,
                            serverTime = authority.server_time,
                            deviceNow = System.currentTimeMillis()
                        )
                        // While the server still reports ringing after the deadline, the check
                        // repeats 250 ms later, and keeps doing so until the server's answer
                        // changes.
                        scheduleIncomingDeadline(callId, if (remainingMs > 0L) remainingMs else 250L)
                    }
                }
            }
            is Resource.Error -> {
                if (currentRingingRole(generation, callId) != localRole) return
                // If the server cannot be reached, the call ends locally with a toast.
                _toasts.tryEmit("网络异常，通话状态将在服务端自动收敛")
                endCall(false)
            }
            else -> Unit
        }
    }

    private fun restoreConnectedFromDeadlineAuthority(
        callId: String,
        generation: Long,
        authority: CallStateResponse
    ) {
        // Proceeds only while this device still shows this call ringing, in either role, in the
        // same generation.
        if (currentRingingRole(generation, callId) == null) return
        cancelAcceptTimeout()
        incomingDeadlineJob = null
        _isAccepting.value = false
        // Peer details and startedAt come from the server. Joining follows through
        // ensureRtcJoined.
        _uiState.value = CallUIState.Connected(
            callId = callId,
            peerId = authority.peer_info.user_id,
            peerName = authority.peer_info.nickname ?: "",
            peerAvatarKey = authority.peer_info.avatar_storage_key,
            callType = authority.call_type,
            startedAt = authority.answered_at ?: System.currentTimeMillis()
        )
        ensureRtcJoined(callId, authority.call_type)
    }

    /**
     * Returns "caller" or "callee" for a ringing Outgoing or Incoming bound to this id, or null.
     * The deadline reconcilers use it as their staleness guard.
     */
    internal fun currentRingingRole(generation: Long, callId: String): String? {
        if (!operationGeneration.isCurrent(generation)) return null
        return when (val state = _uiState.value) {
            is CallUIState.Outgoing -> if (state.callId == callId) "caller" else null
            is CallUIState.Incoming -> if (state.callId == callId) "callee" else null
            else -> null
        }
    }

    /**
     * 按服务端通话状态恢复来电界面；服务端不可达时，改用本地记录的截止时间调度超时。
     */
    private suspend fun restoreIncomingFromAuthority(callId: String, fallbackElapsedMs: Long) {
        // Snapshot taken before fetching, so an Incoming that was replaced meanwhile is not
        // rewritten.
        val generation = operationGeneration.snapshot()
        when (val state = callRepository.fetchState(callId)) {
            is Resource.Success -> {
                if (!operationGeneration.isCurrent(generation)) return
                if ((_uiState.value as? CallUIState.Incoming)?.callId != callId) return
                val authority = state.data
                if (authority == null || callTerminationBus.isTerminal(callId, authority.event_version)) {
                    endCall(false)
                    return
                }
                when (
                    ringDeadlineAuthorityDisposition(
                        expectedCallId = callId,
                        localRole = "callee",
                        authorityCallId = authority.call_id,
                        authorityRole = authority.role,
                        authorityStatus = authority.status,
                        authorityState = authority.state,
                        acceptedByThisDevice = authority.accepted_by_this_device
                    )
                ) {
                    RingDeadlineAuthorityDisposition.RESTORE_CONNECTED -> {
                        restoreConnectedFromDeadlineAuthority(callId, generation, authority)
                        return
                    }
                    RingDeadlineAuthorityDisposition.END_LOCAL -> {
                        endCall(false)
                        return
                    }
                    RingDeadlineAuthorityDisposition.CONTINUE_RINGING -> Unit
                }
                // A pending accept keeps the current Incoming and leaves its deadline to the
                // accept timeout.
                if (_isAccepting.value) return
                val remainingMs = CallDeadline.remainingMs(
                    ringDeadlineAt = authority.ring_deadline_at,
                    serverTime = authority.server_time,
                    deviceNow = System.currentTimeMillis()
                )
                // The Incoming is rewritten with the server's peer details before the deadline is
                // rescheduled.
                _uiState.value = CallUIState.Incoming(
                    callId = callId,
                    callerId = authority.peer_info.user_id,
                    callerName = authority.peer_info.nickname ?: "",
                    callerAvatarKey = authority.peer_info.avatar_storage_key,
                    callType = authority.call_type
                )
                if (remainingMs > 0L) {
                    scheduleIncomingDeadline(callId, remainingMs)
                } else {
                    reconcileDeadlineWithConditionalAction(callId, generation, localRole = "callee")
                }
            }
            is Resource.Error -> {
                if (!operationGeneration.isCurrent(generation)) return
                if ((_uiState.value as? CallUIState.Incoming)?.callId != callId) return
                if (_isAccepting.value) return
                // The local fallback uses elapsed realtime. For example, a deadline of 530 000
                // read at 520 000 leaves 10 000 ms, while a passed one is clamped to 0 and goes to
                // the conditional action.
                val localRemainingMs = (fallbackElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
                if (localRemainingMs > 0L) {
                    scheduleIncomingDeadline(callId, localRemainingMs)
                    return
                }
                if (_isAccepting.value) return
                reconcileDeadlineWithConditionalAction(callId, generation, localRole = "callee")
            }
            else -> Unit
        }
    }

    /**
     * Runs right after handleIncoming and skips the fetch if the Incoming was already replaced.
     */
    private suspend fun reconcileIncomingAuthority(callId: String, fallbackElapsedMs: Long) {
        val state = _uiState.value as? CallUIState.Incoming ?: return
        if (state.callId != callId) return
        restoreIncomingFromAuthority(callId, fallbackElapsedMs)
    }

    // An RTC join that is waiting to run, tied to the gate ticket and generation it was issued for.
    internal data class PendingRtcJoin(
        val ticket: CallJoinGate.Ticket,
        val generation: Long,
        val token: CallTokenResponse
    )

    /**
     * Exactly one of these states is current at a time. Outgoing has an empty callId until the
     * server binds it, and Connected.startedAt is in epoch milliseconds.
     */
    sealed class CallUIState {
        data object Idle : CallUIState()
        data class Incoming(
            val callId: String,
            val callerId: Long,
            val callerName: String,
            val callerAvatarKey: String?,
            val callType: Int
        ) : CallUIState()
        /**
         * clientCallId is null when the state was rebuilt from a server response without one.
         * ringing becomes true once the server reports the peer ringing.
         */
        data class Outgoing(
            val callId: String,
            val clientCallId: String? = null,
            val peerId: Long,
            val peerName: String,
            val peerAvatarKey: String?,
            val callType: Int,
            val ringing: Boolean = false
        ) : CallUIState()
        data class Connected(
            val callId: String,
            val peerId: Long,
            val peerName: String,
            val peerAvatarKey: String?,
            val callType: Int,
            val startedAt: Long
        ) : CallUIState()
    }

    /**
     * Unlike the unbound check, this also holds once the Outgoing has a call id, as long as the
     * client call id and the tracker attempt still match.
     */
    private fun isCurrentOutgoingStartAttempt(attempt: CallStartAttemptTracker.Attempt): Boolean {
        val state = _uiState.value as? CallUIState.Outgoing ?: return false
        return startAttemptTracker.isCurrent(attempt) &&
            state.clientCallId == attempt.clientCallId
    }

    // If the server has not bound the start attempt to a call id in time, ask it for the active call.
    private fun scheduleStartAckWatchdog(attempt: CallStartAttemptTracker.Attempt) {
        cancelStartAckWatchdog()
        startAckWatchdogJob = viewModelScope.launch {
            delay(START_ACK_TIMEOUT_MS)
            if (!isCurrentUnboundStartAttempt(attempt)) return@launch
            // Cleared before reconciling, so cancelStartAckWatchdog calls made during
            // reconciliation do not cancel this coroutine.
            startAckWatchdogJob = null
            reconcileStartAck(attempt)
        }
    }

    private suspend fun reconcileStartAck(attempt: CallStartAttemptTracker.Attempt) {
        // Holds the last error message, which becomes the toast if every try fails.
        var lastError: String? = null
        repeat(START_ACK_RECONCILE_ATTEMPTS) { index ->
            if (!isCurrentUnboundStartAttempt(attempt)) return
            when (val response = callRepository.fetchActive()) {
                is Resource.Success -> {
                    if (!isCurrentUnboundStartAttempt(attempt)) return
                    val active = response.data
                    // No active call on the server means the start was never created, so the
                    // attempt is dropped.
                    if (active == null) {
                        abandonUnboundStartAttempt(attempt, "呼叫未建立，请重试")
                        return
                    }
                    // An active call that does not match this attempt's client call id belongs to
                    // something else, so this attempt is abandoned.
                    if (!matchesStartAckAuthority(attempt.clientCallId, active.client_call_id, active.role)) {
                        abandonUnboundStartAttempt(attempt, "检测到其他通话状态，请稍后重试")
                        return
                    }
                    applyStartAckAuthority(attempt, active)
                    return
                }
                is Resource.Error -> lastError = response.message
                is Resource.Loading -> Unit
            }
            if (index < START_ACK_RECONCILE_ATTEMPTS - 1) delay(START_ACK_RETRY_DELAY_MS)
        }
        abandonUnboundStartAttempt(attempt, lastError ?: "呼叫确认超时，请重试")
    }

    private suspend fun applyStartAckAuthority(
        attempt: CallStartAttemptTracker.Attempt,
        active: CallActiveResponse
    ) {
        // A blank id or terminal call ends the attempt instead of binding it.
        if (
            !isCurrentUnboundStartAttempt(attempt) ||
            active.call_id.isBlank() ||
            callTerminationBus.isTerminal(active.call_id, active.event_version)
        ) {
            abandonUnboundStartAttempt(attempt, "通话已结束")
            return
        }
        val current = _uiState.value as? CallUIState.Outgoing ?: return
        cancelStartAckWatchdog()
        when (active.status) {
            // Still ringing on the server
            0 -> {
                // Binds the id and marks it ringing, then uses the server deadline: a future one
                // is scheduled and a passed one goes to the conditional timeout action.
                _uiState.value = current.copy(callId = active.call_id, ringing = true)
                val remaining = CallDeadline.remainingMs(
                    active.ring_deadline_at,
                    active.server_time,
                    System.currentTimeMillis()
                )
                if (remaining > 0L) {
                    scheduleIncomingDeadline(active.call_id, remaining)
                } else {
                    reconcileDeadlineWithConditionalAction(
                        active.call_id,
                        operationGeneration.snapshot(),
                        "caller"
                    )
                }
            }
            // Already answered
            1 -> {
                val peer = active.peer_info
                // The local peer name and avatar are kept when the server omits them. The join
                // follows through ensureRtcJoined.
                _uiState.value = CallUIState.Connected(
                    active.call_id,
                    peer.user_id,
                    peer.nickname ?: current.peerName,
                    peer.avatar_storage_key ?: current.peerAvatarKey,
                    active.call_type,
                    active.answered_at ?: System.currentTimeMillis()
                )
                ensureRtcJoined(active.call_id, active.call_type)
            }
            else -> {
                abandonUnboundStartAttempt(attempt, "通话已结束")
            }
        }
    }

    private fun abandonUnboundStartAttempt(
        attempt: CallStartAttemptTracker.Attempt,
        message: String
    ) {
        // Acts only on the current unbound attempt. It cancels rather than clears the tracker and
        // returns to Idle without calling endCall.
        if (!isCurrentUnboundStartAttempt(attempt)) return
        _toasts.tryEmit(message)
        startAttemptTracker.cancelCurrent()
        operationGeneration.invalidate()
        cancelStartAckWatchdog()
        releaseForeground("start_abandoned")
        _uiState.value = CallUIState.Idle
    }

    private fun isCurrentUnboundStartAttempt(attempt: CallStartAttemptTracker.Attempt): Boolean {
        val state = _uiState.value as? CallUIState.Outgoing ?: return false
        return state.callId.isEmpty() &&
            state.clientCallId == attempt.clientCallId &&
            startAttemptTracker.isCurrent(attempt)
    }

    private fun cancelStartAckWatchdog() {
        startAckWatchdogJob?.cancel()
        startAckWatchdogJob = null
    }

    private fun matchesCurrentUnboundAttempt(
        json: com.google.gson.JsonObject,
        state: CallUIState.Outgoing?
    ): Boolean {
        // A missing state or empty call id never matches. A match also needs the tracker to
        // classify the event's client call id as CURRENT.
        if (state == null) return false
        val callId = runCatching { json.get("call_id")?.asString }.getOrNull()
        if (callId.isNullOrEmpty()) return false
        val eventAttemptId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
        return matchesUnboundStartAttempt(
            eventClientCallId = eventAttemptId,
            currentClientCallId = state.clientCallId,
            currentCallId = state.callId
        ) && startAttemptTracker.classifyRinging(eventAttemptId) ==
            CallStartAttemptTracker.RingingDisposition.CURRENT
    }

    /**
     * A connected call counts as current only in the same generation, with the same id, and not
     * yet terminal at event version 2.
     */
    internal fun isCurrentConnected(generation: Long, callId: String): Boolean {
        val current = _uiState.value as? CallUIState.Connected
        return operationGeneration.isCurrent(generation) &&
            current?.callId == callId &&
            !callTerminationBus.isTerminal(callId, 2)
    }

    // Keeps only the most recently cancelled server call ids.
    private fun rememberCancelledServerCall(callId: String) {
        // Adding an id already present does not move it, so eviction follows first insertion.
        cancelledServerCallIds.add(callId)
        while (cancelledServerCallIds.size > MAX_CANCELLED_SERVER_CALLS) {
            cancelledServerCallIds.remove(cancelledServerCallIds.first())
        }
    }

    /**
     * Returns an empty string both when Idle and for an unbound Outgoing.
     */
    internal fun currentCallId(): String = when (val state = _uiState.value) {
        is CallUIState.Outgoing -> state.callId
        is CallUIState.Incoming -> state.callId
        is CallUIState.Connected -> state.callId
        CallUIState.Idle -> ""
    }

    private fun scheduleIncomingDeadline(callId: String, remainingMs: Long) {
        incomingDeadlineJob?.cancel()
        val generation = operationGeneration.snapshot()
        incomingDeadlineJob = viewModelScope.launch {
            // Waits at least 1 ms, so a zero or negative remainder fires on the next dispatch. The
            // role is resolved when the job fires, not when it is scheduled.
            delay(remainingMs.coerceAtLeast(1L))
            val role = currentRingingRole(generation, callId) ?: return@launch
            reconcileDeadlineWithConditionalAction(callId, generation, role)
        }
    }
}

// 字符串常量
private const val ACTION_HANGUP = "hangup"
/**
 * The action names passed to callRepository.act for the hangup and the conditional reject.
 */
private const val ACTION_REJECT_IF_RINGING = "reject_if_ringing"
