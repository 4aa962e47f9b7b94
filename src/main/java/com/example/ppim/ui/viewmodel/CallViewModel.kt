package com.example.ppim.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.agora.CallForegroundGate
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.call.CallJoinGate
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.CallRepository
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CallViewModel @Inject constructor(
    private val wsManager: WsManager,
    private val callRepository: CallRepository,
    private val callEngine: CallEngine,
    private val foregroundSession: CallForegroundSession,
    @ApplicationContext private val appContext: Context,
    private val accountManager: AccountManager,
    private val callTerminationBus: CallTerminationBus,
    private val incomingCallCoordinator: IncomingCallCoordinator,
    private val applicationScope: CoroutineScope
) : ViewModel() {

    private companion object {
        const val ACCEPT_AUTHORITY_RECONCILE_ATTEMPTS = 3
        const val ACCEPT_AUTHORITY_RETRY_DELAY_MS = 500L
        const val CALL_ENDED_BIZ_CODE = 600005
        const val CONNECTED_EVENT_VERSION = 2
        const val DEADLINE_RECHECK_DELAY_MS = 250L
        const val LEGACY_RING_FALLBACK_MS = 30_000L
        const val MAX_CANCELLED_SERVER_CALLS = 32
        const val RTC_JOIN_TIMEOUT_MS = 15_000L
        const val START_ACK_RECONCILE_ATTEMPTS = 3
        const val START_ACK_RETRY_DELAY_MS = 1000L
        const val START_ACK_TIMEOUT_MS = 12_000L
    }

    private var acceptTimeoutJob: Job? = null
    private var currentHardEndAt: Long = 0L
    private var foregroundTicket: CallForegroundGate.Ticket? = null
    private var hardEndJob: Job? = null
    private var heartbeatJob: Job? = null
    private var incomingDeadlineJob: Job? = null
    private var pendingRtcJoin: PendingRtcJoin? = null
    private var prepareAcceptJob: Job? = null
    private var rtcJoinJob: Job? = null
    private var rtcJoinWatchdogJob: Job? = null
    private var startAckWatchdogJob: Job? = null
    private var tokenRefreshJob: Job? = null
    private var tokenRenewJob: Job? = null

    // 对外只暴露只读视图；内部写入直接操作 `_uiState`。
    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)
    val uiState: StateFlow<CallUIState> = _uiState.asStateFlow()

    private val _isAccepting = MutableStateFlow(false)
    val isAccepting: StateFlow<Boolean> = _isAccepting.asStateFlow()

    private val _isPreparingCall = MutableStateFlow(false)
    val isPreparingCall: StateFlow<Boolean> = _isPreparingCall.asStateFlow()

    private val operationGeneration = CallOperationGeneration()
    private val startAttemptTracker = CallStartAttemptTracker()
    private val rtcJoinGate = CallJoinGate()
    /**
     * Insertion-ordered, so iteration starts from the oldest cancelled id.
     */
    private val cancelledServerCallIds = LinkedHashSet<String>()
    private val acceptTimeoutMs = 15_000L

    /**
     * Extra buffer lets tryEmit succeed for up to four pending toasts while a collector is slow.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts.asSharedFlow()

    private val _myUid = MutableStateFlow<Int?>(null)
    val myUid: StateFlow<Int?> = _myUid.asStateFlow()

    private val _remoteUid = MutableStateFlow<Int?>(null)
    val remoteUid: StateFlow<Int?> = _remoteUid.asStateFlow()

    private val _peerVideoMutedByPeer = MutableStateFlow(false)
    val peerVideoMutedByPeer: StateFlow<Boolean> = _peerVideoMutedByPeer.asStateFlow()

    private val _peerAudioMutedByPeer = MutableStateFlow(false)
    val peerAudioMutedByPeer: StateFlow<Boolean> = _peerAudioMutedByPeer.asStateFlow()

    private val _peerVideoFrozen = MutableStateFlow(false)
    val peerVideoFrozen: StateFlow<Boolean> = _peerVideoFrozen.asStateFlow()

    private val gson = Gson()

    /**
     * Every collector runs in viewModelScope and stops when the ViewModel is cleared.
     */
    init {
        observeWsEvents()
        observeEngineEvents()
        observeForceOffline()
        observeWsReconnect()
        observeCallTerminationEvents()
        // 前台服务会话丢失时通知通话逻辑
        viewModelScope.launch {
            foregroundSession.lost.collect { ticket ->
                handleForegroundLost(ticket)
            }
        }
    }

    fun currentUserAvatarStorageKey() = accountManager.avatarStorageKey

    private fun cancelAcceptTimeout() {
        acceptTimeoutJob?.cancel()
        // Nulled after cancel so a later check sees that no accept timeout is pending.
        acceptTimeoutJob = null
    }

    private fun observeCallTerminationEvents() {
        viewModelScope.launch {
            callTerminationBus.events.collect { event ->
                handleCallTermination(event)
            }
        }
    }

    private fun observeWsReconnect() {
        viewModelScope.launch {
            // Local to this collector, so the flag belongs to this ViewModel instance and the
            // first connection it sees never triggers a reconcile.
            var connectedOnce = false
            wsManager.connectionState.collect { state ->
                if (state == WsManager.ConnectionState.CONNECTED) {
                    // 仅在重连（非首次连接）时对账当前通话
                    if (connectedOnce) {
                        // The id may be null when no call is active; it is passed through as is.
                        reconcileActiveCallAfterReconnect(getActiveCallId())
                    }
                    // Set after the check, so the first CONNECTED only arms the flag and later
                    // CONNECTED states count as reconnects.
                    connectedOnce = true
                }
            }
        }
    }

    private fun observeForceOffline() {
        viewModelScope.launch {
            accountManager.logoutEvent.collect {
                // The id is read before clearCurrentCallState() so the owned window can still be
                // closed for it.
                val terminalCallId = getActiveCallId()
                if (terminalCallId != null) {
                    // The engine leaves the channel before the window closes, so no media keeps
                    // flowing for a call whose window is gone.
                    callEngine.leave()
                    closeOwnedCallWindow(terminalCallId, force = true)
                }
                // Runs even when there is no active call, so per-call state is reset on every
                // logout.
                clearCurrentCallState()
            }
        }
        viewModelScope.launch {
            accountManager.accountSwitchedEvent.collect { switch ->
                val terminalCallId = getActiveCallId()
                if (terminalCallId != null) {
                    callEngine.leave()
                    closeOwnedCallWindow(terminalCallId, force = true)
                }
                clearCurrentCallState()
                // An auto-login switch names the target user, or falls back to a generic phrase
                // when targetUser is null.
                val message = if (switch.isAutoLogin) {
                    "账号失效，已尝试切换到 ${switch.targetUser?.displayName ?: "其他账号"}"
                } else {
                    "账号失效，已退出登录"
                }
                // tryEmit never suspends; with no replay and four buffered slots, the message is
                // lost if nobody collects or the buffer is full.
                _toasts.tryEmit(message)
            }
        }
    }

}
