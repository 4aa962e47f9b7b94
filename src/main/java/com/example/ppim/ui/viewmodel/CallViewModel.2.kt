package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.agora.CallForegroundGate
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.Resource
import com.google.gson.Gson
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CallViewModel @Inject constructor(
    private val wsManager: WsManager,
    private val callRepository: CallRepository,
    private val foregroundSession: CallForegroundSession,
    private val accountManager: AccountManager
) : ViewModel() {

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)

    private val _isAccepting = MutableStateFlow(false)

    /** 接听前等待前台服务就绪期间为 true，避免重复触发接听。 */
    private val _isPreparingCall = MutableStateFlow(false)

    private var prepareAcceptJob: Job? = null
    private val operationGeneration = CallOperationGeneration()
    private val startAttemptTracker = CallStartAttemptTracker()
    /**
     * tryEmit never suspends here. When 16 toasts are pending, the oldest is dropped.
     */
    private val _toasts = MutableSharedFlow<String>(
        extraBufferCapacity = 16,
        onBufferOverflow    = BufferOverflow.DROP_OLDEST
    )
    private val gson = Gson()
    var foregroundTicket: CallForegroundGate.Ticket? = null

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
            _toasts.tryEmit("已在通话中"); return false
        }
        // Without an account epoch, nothing is started and no state changes.
        val generation = accountManager.getAccountEpochSnapshot() ?: return false
        val clientCallId = UUID.randomUUID().toString()
        // tryBegin returns null while another start attempt holds the tracker.
        val preparingAttempt = startAttemptTracker.tryBegin(clientCallId) ?: run {
            _toasts.tryEmit("已在通话中")
            return false
        }
        // Advancing the generation makes any accept still waiting in acceptCall see itself as
        // stale, so it never sends an accept.
        operationGeneration.invalidate()
        try {
            val precheck = callRepository.precheck(callType)
            if (precheck is Resource.Error) {
                // Each suspension point can be overtaken by a newer attempt. A stale attempt only
                // finishes its own bookkeeping, with no toast and without clearing the tracker's
                // current slot.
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

            val hasPermissions = awaitPermissions(callType == 1)
            if (!isCurrentPreparingStartAttempt(preparingAttempt)) {
                finishPreparingStartAttempt(preparingAttempt)
                return false
            }
            if (!hasPermissions) {
                startAttemptTracker.clearCurrent()
                return false
            }
            // The account may have switched while permissions were pending. A changed epoch
            // abandons the attempt before any UI state or foreground service is created.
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
        // callId is empty at this point. clientCallId is the only identifier carried in the
        // outgoing message.
        _uiState.value = CallUIState.Outgoing(
            callId             = "",
            clientCallId       = clientCallId,
            peerId             = peerId,
            peerNickname       = peerName,
            peerAvatarKey      = peerAvatarKey,
            callType           = callType
        )
        // 先让前台服务就绪，再发送 CALL_START
        val ticket = foregroundSession.begin(
            identity = "client:$clientCallId",
            needsMicrophone = callType == 1,
            title = "正在呼叫"
        )
        foregroundTicket = ticket
        // A null ticket short-circuits, so awaitReady is never called with null.
        val ready = ticket != null && try {
            foregroundSession.awaitReady(ticket)
        } catch (cancel: CancellationException) {
            // Nothing has been sent yet, so teardown skips notifying the server. Teardown happens
            // only while this attempt still owns the outgoing state.
            if (isCurrentOutgoingStartAttempt(preparingAttempt)) endCall(notifyServer = false)
            throw cancel
        }
        if (ticket == null || !ready) {
            if (isCurrentOutgoingStartAttempt(preparingAttempt)) {
                _toasts.tryEmit("无法启动通话服务，请返回应用重试")
                endCall(notifyServer = false)
            }
            return false
        }

        if (!isCurrentOutgoingStartAttempt(preparingAttempt) ||
            accountManager.getAccountEpochSnapshot() != generation) {
            // When this attempt is stale, endCall is not reached, so the ticket is released here
            // explicitly.
            foregroundSession.release(ticket, "outgoing_obsolete")
            if (isCurrentOutgoingStartAttempt(preparingAttempt)) endCall(notifyServer = false)
            return false
        }
        val msg  = mapOf(
            "type"            to 401,
            "peer_id"         to peerId,
            "call_type"       to callType,
            "client_call_id"  to clientCallId
        )
        val sent = wsManager.send(gson.toJson(msg))
        if (!sent && isCurrentOutgoingStartAttempt(preparingAttempt)) {
            _toasts.tryEmit("网络异常，请重试")
            endCall(notifyServer = false)
            return false
        } else if (sent && isCurrentOutgoingStartAttempt(preparingAttempt)) {
            // The watchdog is armed only after a successful send by the still-current attempt.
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
        val current = _uiState.value as? CallUIState.Incoming ?: return
        // This blocks a second accept while one is being sent or prepared.
        if (_isAccepting.value || _isPreparingCall.value) return
        val generation = operationGeneration.snapshot()
        val ticket = foregroundSession.begin(
            identity = "call:${current.callId}",
            needsMicrophone = current.callType == 1,
            title = "正在接听"
        )
        if (ticket == null) {
            _toasts.tryEmit("无法启动通话服务，请返回应用重试")
            return
        }
        foregroundTicket = ticket
        _isPreparingCall.value = true
        prepareAcceptJob = viewModelScope.launch {
            try {
                val ready = foregroundSession.awaitReady(ticket)
                val latest = _uiState.value as? CallUIState.Incoming
                val stillCurrent = operationGeneration.isCurrent(generation) &&
                    latest?.callId == current.callId
                // If the incoming call changed or a newer operation started during the wait,
                // nothing is sent.
                if (!stillCurrent || latest == null) return@launch
                if (!ready) { _toasts.tryEmit("无法启动通话服务，请重试"); releaseForeground("accept_prepare_failed"); return@launch }
                sendAcceptCall(latest)
            } finally {
                // Once the generation has moved on, the flag is left for the newer operation to
                // manage.
                if (operationGeneration.isCurrent(generation)) _isPreparingCall.value = false
            }
        }
    }
}
