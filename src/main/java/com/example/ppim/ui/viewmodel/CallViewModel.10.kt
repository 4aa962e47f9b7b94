/*
 * Tracks an outgoing call's start attempt until the server binds it to a call id, and asks the
 * server's active-call endpoint when no acknowledgement arrives in time. All state lives in
 * _uiState. Each async step first checks that its attempt is still current, so stale coroutines do
 * nothing. The flow runs from scheduleStartAckWatchdog to reconcileStartAck, which polls
 * fetchActive, then to either applyStartAckAuthority or abandonUnboundStartAttempt. Ring deadlines
 * run as coroutines tagged with an operationGeneration snapshot.
 */
package com.example.ppim.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.call.CallDeadline
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.matchesStartAckAuthority
import com.example.ppim.data.call.matchesUnboundStartAttempt
import com.example.ppim.data.remote.dto.CallActiveResponse
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CallViewModel(private val appCtx: Context) : ViewModel() {

    private companion object {
        /**
         * Worst case before giving up is 12 s of waiting, plus three fetches, plus two 1 s pauses
         * between them.
         */
        private const val START_ACK_WATCHDOG_MS = 12_000L
        private const val START_ACK_RECONCILE_ATTEMPTS = 3
        private const val START_ACK_RECONCILE_DELAY_MS = 1_000L
        private const val CANCELLED_SERVER_CALL_ID_LIMIT = 32
    }
    private val callRepository: CallRepository = CallServiceLocator.callRepository(appCtx)
    private val callTerminationBus: CallTerminationBus = CallServiceLocator.terminationBus(appCtx)

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val operationGeneration = CallOperationGeneration()
    private val startAttemptTracker = CallStartAttemptTracker()
    /**
     * Insertion order is kept, so first() is always the oldest remembered id.
     */
    private val cancelledServerCallIds = linkedSetOf<String>()
    private var incomingDeadlineJob: Job? = null
    private var startAckWatchdogJob: Job? = null

    /**
     * Unlike isCurrentUnboundStartAttempt, this also accepts an attempt that already has a server
     * call id.
     */
    private fun isCurrentOutgoingStartAttempt(attempt: CallStartAttemptTracker.Attempt): Boolean {
        val state = _uiState.value as? CallUIState.Outgoing ?: return false
        return startAttemptTracker.isCurrent(attempt) &&
            state.clientCallId == attempt.clientCallId
    }

    // If the server has not bound the start attempt to a call id in time, ask it for the active call.
    private fun scheduleStartAckWatchdog(attempt: CallStartAttemptTracker.Attempt) {
        // Cancelling first keeps at most one watchdog per view model.
        cancelStartAckWatchdog()
        startAckWatchdogJob = viewModelScope.launch {
            delay(START_ACK_WATCHDOG_MS)
            // During the delay the attempt may have been acknowledged, replaced or abandoned.
            if (!isCurrentUnboundStartAttempt(attempt)) return@launch
            // The field is cleared before reconciling. Otherwise cancelStartAckWatchdog, called
            // from applyStartAckAuthority or abandonUnboundStartAttempt, would cancel this running
            // coroutine itself.
            startAckWatchdogJob = null
            reconcileStartAck(attempt)
        }
    }

    private suspend fun reconcileStartAck(attempt: CallStartAttemptTracker.Attempt) {
        var lastError: String? = null
        repeat(START_ACK_RECONCILE_ATTEMPTS) { index ->
            if (!isCurrentUnboundStartAttempt(attempt)) return
            when (val response = callRepository.fetchActive()) {
                is Resource.Success -> {
                    // fetchActive suspends, so the state may have moved on while it ran.
                    if (!isCurrentUnboundStartAttempt(attempt)) return
                    val active = response.data
                    // A null active call means the server holds no call for this user.
                    if (active == null) {
                        abandonUnboundStartAttempt(attempt, "呼叫未建立，请重试")
                        return
                    }
                    // An active call that does not belong to this attempt is not adopted.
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
            // No pause follows the last try: with 3 tries, pauses happen after index 0 and index 1
            // only.
            if (index < START_ACK_RECONCILE_ATTEMPTS - 1) delay(START_ACK_RECONCILE_DELAY_MS)
        }
        // Reached only when no try returned Success.
        abandonUnboundStartAttempt(attempt, lastError ?: "呼叫确认超时，请重试")
    }

    private suspend fun applyStartAckAuthority(
        attempt: CallStartAttemptTracker.Attempt,
        active: CallActiveResponse
    ) {
        // A blank id or a call the termination bus already marks as terminal counts as ended.
        if (
            !isCurrentUnboundStartAttempt(attempt) ||
            active.call_id.isBlank() ||
            callTerminationBus.isTerminal(active.call_id, active.event_version)
        ) {
            abandonUnboundStartAttempt(attempt, "通话已结束")
            return
        }
        val current = _uiState.value as? CallUIState.Outgoing ?: return
        // The server answer is now authoritative, so the watchdog is no longer needed.
        cancelStartAckWatchdog()
        when (active.status) {
            // Still ringing on the server
            0 -> {
                // Setting a non-empty callId makes isCurrentUnboundStartAttempt false for this
                // attempt from now on.
                _uiState.value = current.copy(callId = active.call_id, acknowledged = true)
                val remaining = CallDeadline.remainingMs(
                    active.ring_deadline_at,
                    active.server_time,
                    System.currentTimeMillis()
                )
                // When the server deadline has already passed, reconciliation happens immediately
                // as the caller, using the current generation.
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
                // Null peer fields fall back to the values shown while dialing, and a missing
                // answered_at falls back to the local clock.
                val peer = active.peer_info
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
                // Any status other than 0 or 1 is treated as a finished call.
                abandonUnboundStartAttempt(attempt, "通话已结束")
            }
        }
    }

    private fun abandonUnboundStartAttempt(
        attempt: CallStartAttemptTracker.Attempt,
        message: String
    ) {
        // This guard makes repeated calls harmless: after the first call the state is Idle, so
        // later calls return here.
        if (!isCurrentUnboundStartAttempt(attempt)) return
        // tryEmit does not suspend, so this works from a non-suspending function.
        _toasts.tryEmit(message)
        startAttemptTracker.cancelCurrent()
        // Generation snapshots taken before this point no longer match the current one.
        operationGeneration.invalidate()
        cancelStartAckWatchdog()
        releaseForeground("start_abandoned")
        _uiState.value = CallUIState.Idle
    }

    /**
     * True only for an Outgoing state with no server call id yet, the same client call id, and the
     * tracker still holding this attempt.
     */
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
        if (state == null) return false
        // runCatching turns a missing field or a non-string value into null instead of an
        // exception.
        val callId = runCatching { json.get("call_id")?.asString }.getOrNull()
        if (callId.isNullOrEmpty()) return false
        val eventAttemptId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
        // The event must match the unbound state, and the tracker must also classify its client
        // call id as CURRENT.
        return matchesUnboundStartAttempt(
            eventClientCallId = eventAttemptId,
            currentClientCallId = state.clientCallId,
            currentCallId = state.callId
        ) && startAttemptTracker.classifyRinging(eventAttemptId) ==
            CallStartAttemptTracker.RingingDisposition.CURRENT
    }

    /**
     * True only for a Connected state with this call id, whose generation has not been invalidated
     * and which the termination bus does not mark as terminal.
     */
    internal fun isCurrentConnected(generation: Long, callId: String): Boolean {
        val current = _uiState.value as? CallUIState.Connected
        return operationGeneration.isCurrent(generation) &&
            current?.callId == callId &&
            !callTerminationBus.isTerminal(callId, 2)
    }

    // Keeps only the most recently cancelled server call ids.
    private fun rememberCancelledServerCall(callId: String) {
        // Re-adding an id already present leaves its position unchanged. With a limit of 32, the
        // 33rd distinct id evicts the oldest.
        cancelledServerCallIds.add(callId)
        while (cancelledServerCallIds.size > CANCELLED_SERVER_CALL_ID_LIMIT) {
            cancelledServerCallIds.remove(cancelledServerCallIds.first())
        }
    }

    /**
     * An Outgoing call before acknowledgement also yields an empty id.
     */
    internal fun currentCallId(): String = when (val state = _uiState.value) {
        is CallUIState.Outgoing -> state.callId
        is CallUIState.Incoming -> state.callId
        is CallUIState.Connected -> state.callId
        CallUIState.Idle -> ""
    }

    private fun scheduleIncomingDeadline(callId: String, remainingMs: Long) {
        // Replaces any earlier deadline job, so only one runs at a time.
        incomingDeadlineJob?.cancel()
        val generation = operationGeneration.snapshot()
        // The role is fixed from the state at scheduling time, not when the delay ends.
        val role = if (_uiState.value is CallUIState.Outgoing) "caller" else "callee"
        incomingDeadlineJob = viewModelScope.launch {
            // The delay is clamped to at least 1 ms, so zero or negative remainders still go
            // through the coroutine.
            delay(remainingMs.coerceAtLeast(1L))
            reconcileDeadlineWithConditionalAction(callId, generation, role)
        }
    }

}
