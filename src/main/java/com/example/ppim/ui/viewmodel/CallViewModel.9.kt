package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.agora.CallForegroundGate
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.call.CallJoinGate
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// ─── ViewModel ──────────────────────────────────────────────────────────

class CallViewModel(
    private val wsManager: WsManager,
    private val callRepository: CallRepository,
    private val callEngine: CallEngine,
    private val foregroundSession: CallForegroundSession,
    private val incomingCallCoordinator: IncomingCallCoordinator,
    private val applicationScope: CoroutineScope,
) : ViewModel() {

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)
    private val _isAccepting = MutableStateFlow(false)
    private val _isPreparingCall = MutableStateFlow(false)
    private val operationGeneration = CallOperationGeneration()
    private val startAttemptTracker = CallStartAttemptTracker()
    private val rtcJoinGate = CallJoinGate()
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val _peerVideoMutedByPeer = MutableStateFlow(false)
    private val _peerAudioMutedByPeer = MutableStateFlow(false)
    private var currentHardEndAt: Long = 0L
    private var foregroundTicket: CallForegroundGate.Ticket? = null
    private var pendingRtcJoin: PendingRtcJoin? = null
    private var hardEndJob: Job? = null
    private var heartbeatJob: Job? = null
    private var incomingDeadlineJob: Job? = null
    private var prepareAcceptJob: Job? = null
    private var rtcJoinJob: Job? = null
    private var rtcJoinWatchdogJob: Job? = null
    private var tokenRefreshJob: Job? = null
    private var tokenRenewJob: Job? = null

    private fun scheduleTokenRenew(callId: String, expireAt: Long, hardEndAt: Long, renewBeforeSec: Int) {
        tokenRenewJob?.cancel()
        // The token already lasts until the call's hard end, so no renewal is needed.
        if (hardEndAt > 0 && expireAt >= hardEndAt - 1_500) {
            tokenRenewJob = null
            return
        }
        // Taken before the wait so a call ended or replaced meanwhile does not trigger a refresh.
        val generation = operationGeneration.snapshot()
        tokenRenewJob = viewModelScope.launch {
            // Example: expireAt = now + 600_000 and renewBeforeSec = 30 give a 570_000 ms wait. A
            // past renewal time runs the refresh at once.
            val delayMs = expireAt - renewBeforeSec * 1_000L - System.currentTimeMillis()
            if (delayMs > 0) delay(delayMs)
            if (isCurrentConnected(generation, callId)) requestTokenRefresh(callId, false)
        }
    }

    private fun requestTokenRefresh(callId: String, fatalOnFailure: Boolean) {
        val generation = operationGeneration.snapshot()
        if (!isCurrentConnected(generation, callId)) return
        // Only one fetch runs at a time. A request made while one is active is dropped, not
        // queued.
        if (tokenRefreshJob?.isActive == true) return
        // With 60 s or less left before the hard end, no refresh is attempted and the current
        // token is kept.
        if (currentHardEndAt > 0 && currentHardEndAt - System.currentTimeMillis() <= 60_000L) return
        tokenRefreshJob = viewModelScope.launch {
            when (val result = callRepository.fetchToken(callId)) {
                is Resource.Success -> {
                    if (!isCurrentConnected(generation, callId)) return@launch
                    val token = result.data
                    val connected = _uiState.value as? CallUIState.Connected
                    // A missing token, a call that is no longer connected, or a rejected renewal
                    // ends the call only on the final attempt.
                    if (token == null || connected?.callId != callId || !callEngine.renewToken(token.token)) {
                        if (fatalOnFailure) failExpiredCall(callId, generation)
                        return@launch
                    }
                    // A hard_end_at of 0 keeps the previously known hard end.
                    if (token.hard_end_at > 0) currentHardEndAt = token.hard_end_at
                    scheduleTokenRenew(callId, token.expire_at, currentHardEndAt, token.renew_before_sec)
                }
                is Resource.Error -> {
                    if (!isCurrentConnected(generation, callId)) return@launch
                    L.w("CALL: renew token failed: ${result.message}")
                    if (fatalOnFailure) {
                        failExpiredCall(callId, generation)
                    } else {
                        tokenRenewJob?.cancel()
                        tokenRenewJob = viewModelScope.launch {
                            // This code runs inside tokenRefreshJob, so waiting for it to finish
                            // keeps the isActive guard from dropping the retry. The retry is
                            // fatal, so a second failure ends the call.
                            tokenRefreshJob?.join()
                            if (isCurrentConnected(generation, callId)) requestTokenRefresh(callId, true)
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    private fun failExpiredCall(callId: String, generation: Long) {
        // Must be checked before endCall, which invalidates the generation.
        if (!isCurrentConnected(generation, callId)) return
        _toasts.tryEmit("通话凭证续签失败")
        val msg = gson.toJson(mapOf("type" to 408, "call_id" to callId))
        wsManager.send(msg)
        if (callEngine.isInCall()) callEngine.leaveChannel()
        // notifyServer is false because the 408 message and the hangup below report the end
        // instead.
        endCall(notifyServer = false)
        viewModelScope.launch { callRepository.act(callId, "hangup") }
    }

    override fun onCleared() {
        val currentState = _uiState.value
        // viewModelScope is already cancelled here, so server calls go through applicationScope.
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
        // A blank callId sends no cancel request.
        if (currentState is CallUIState.Outgoing && currentState.callId.isNotBlank()) {
            applicationScope.launch { callRepository.act(currentState.callId, "cancel") }
        }
        releaseForeground("vm_cleared")
        super.onCleared()
    }

    private val _myUid = MutableStateFlow<Int?>(null)
    private val _remoteUid = MutableStateFlow<Int?>(null)
    private val _peerVideoFrozen = MutableStateFlow(false)
    private val gson = Gson()

    /** Releases the call foreground session held by the current ticket. */
    private fun releaseForeground(reason: String) {
        foregroundTicket?.let { foregroundSession.release(it, reason) }
        // Cleared so a second release is a no-op.
        foregroundTicket = null
    }

    /** 状态完整回到 Idle 并释放所有通话资源。 */
    private fun endCall(notifyServer: Boolean) {
        // Read before the state is reset to Idle below, which would lose the id.
        val callId = currentCallId().takeIf { it.isNotEmpty() }
        if (callId != null) incomingCallCoordinator.release(callId, "end")
        // Invalidated first so coroutines holding an older snapshot stop acting on this call.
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
        _uiState.value = CallUIState.Idle
        _isAccepting.value = false
        _myUid.value = null
        _remoteUid.value = null
        _peerVideoMutedByPeer.value = false
        _peerAudioMutedByPeer.value = false
        _peerVideoFrozen.value = false
        startAttemptTracker.clearCurrent()
    }

    private fun ownsStartAttempt(attempt: CallStartAttemptTracker.Attempt): Boolean =
        startAttemptTracker.isCurrent(attempt)

    /**
     * A start attempt counts as preparing only while no call state has been entered.
     */
    private fun isCurrentPreparingStartAttempt(attempt: CallStartAttemptTracker.Attempt): Boolean =
        ownsStartAttempt(attempt) && _uiState.value is CallUIState.Idle

    private fun finishPreparingStartAttempt(attempt: CallStartAttemptTracker.Attempt) {
        // A newer attempt that replaced this one is left untouched.
        if (ownsStartAttempt(attempt)) startAttemptTracker.clearCurrent()
    }
}
