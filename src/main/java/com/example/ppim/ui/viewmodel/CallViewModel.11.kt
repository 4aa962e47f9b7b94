package com.example.ppim.ui.viewmodel

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import com.example.ppim.data.call.CallDeadline
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.RingDeadlineAuthorityDisposition
import com.example.ppim.data.call.ringDeadlineAuthorityDisposition
import com.example.ppim.data.remote.dto.CallStateResponse
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class CallViewModel(
    private val callRepository: CallRepository,
    private val callTerminationBus: CallTerminationBus
) : ViewModel() {

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)
    private val _isAccepting = MutableStateFlow(false)
    private val operationGeneration = CallOperationGeneration()
    /**
     * The extra buffer lets tryEmit return without suspending while collectors lag by up to 8
     * messages.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    private var incomingDeadlineJob: Job? = null

    // ── 内部状态收敛 ─────────────────────────────────────────────────────────
    private suspend fun reconcileRingingDeadline(
        callId: String,
        generation: Long,
        localRole: String
    ) {
        when (val state = callRepository.fetchState(callId)) {
            is Resource.Success -> {
                // fetchState suspends, so the call may have been replaced, answered or ended
                // meanwhile. Continue only if this generation is still current and the UI still
                // shows this call in the same role.
                if (currentRingingRole(generation, callId) != localRole) return
                val authority = state.data
                // Missing data, or an event version the termination bus already marks as terminal,
                // ends the local call without consulting the disposition.
                if (authority == null || callTerminationBus.isTerminal(callId, authority.event_version)) {
                    endCall(false)
                    return
                }
                when (
                    ringDeadlineAuthorityDisposition(
                        localCallId = callId,
                        localRole = localRole,
                        acceptedCallId = authority.call_id,
                        authoritativeRole = authority.role,
                        status = authority.status,
                        transcriptState = authority.state,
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
                // A callee that is mid-accept must not time out or reschedule the deadline; the
                // accept flow settles the outcome.
                if (localRole == "callee" && _isAccepting.value) return
                // The remaining time is derived from the server's deadline and server time rather
                // than a local timer.
                val remainingMs = CallDeadline.remainingMs(
                    deadlineAt = authority.ring_deadline_at,
                    serverTime = authority.server_time,
                    localNowMs = System.currentTimeMillis()
                )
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
        when (val action = callRepository.act(callId, "timeout_if_expired")) {
            is Resource.Success -> {
                // Same re-check after the suspending act() call, so a stale reply never ends or
                // connects a newer call.
                if (currentRingingRole(generation, callId) != localRole) return
                val authority = action.data
                if (authority == null || callTerminationBus.isTerminal(callId, authority.event_version)) {
                    endCall(false)
                    return
                }
                when (
                    ringDeadlineAuthorityDisposition(
                        localCallId = callId,
                        localRole = localRole,
                        acceptedCallId = authority.call_id,
                        authoritativeRole = authority.role,
                        status = authority.status,
                        transcriptState = authority.state,
                        acceptedByThisDevice = authority.accepted_by_this_device
                    )
                ) {
                    RingDeadlineAuthorityDisposition.RESTORE_CONNECTED ->
                        restoreConnectedFromDeadlineAuthority(callId, generation, authority)
                    RingDeadlineAuthorityDisposition.END_LOCAL -> endCall(false)
                    RingDeadlineAuthorityDisposition.CONTINUE_RINGING -> {
                        val remainingMs = CallDeadline.remainingMs(
                            deadlineAt = authority.ring_deadline_at,
                            serverTime = authority.server_time,
                            localNowMs = System.currentTimeMillis()
                        )
                        // The server can answer "still ringing" even after the local deadline has
                        // passed, so a non-positive remaining time becomes a 250 ms retry instead
                        // of ending the call; a positive one is used as is.
                        scheduleIncomingDeadline(callId, if (remainingMs > 0L) remainingMs else 250L)
                    }
                }
            }
            is Resource.Error -> {
                if (currentRingingRole(generation, callId) != localRole) return
                // If the conditional timeout cannot reach the server, the call ends locally and
                // the user is told that the server will settle the final state.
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
        // Only the generation and the ringing callId are checked here, not the role, so either a
        // caller or a callee may be moved to Connected.
        if (currentRingingRole(generation, callId) == null) return
        cancelAcceptTimeout()
        incomingDeadlineJob = null
        _isAccepting.value = false
        _uiState.value = CallUIState.Connected(
            callId = callId,
            peerId = authority.peer_info.user_id,
            peerNickname = authority.peer_info.nickname ?: "",
            peerAvatarKey = authority.peer_info.avatar_storage_key,
            callType = authority.call_type,
            answeredAt = authority.answered_at ?: System.currentTimeMillis()
        )
        ensureRtcJoined(callId, authority.call_type)
    }

    /**
     * Returns "caller" or "callee" only while the generation is current and the UI shows this
     * callId as Outgoing or Incoming; otherwise null, which makes every caller's role comparison
     * fail.
     */
    private fun currentRingingRole(generation: Long, callId: String): String? {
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
        // Snapshot the generation before the network call so the later isCurrent checks can detect
        // any operation that started meanwhile.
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
                        localCallId = callId,
                        localRole = "callee",
                        acceptedCallId = authority.call_id,
                        authoritativeRole = authority.role,
                        status = authority.status,
                        transcriptState = authority.state,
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
                if (_isAccepting.value) return
                val remainingMs = CallDeadline.remainingMs(
                    deadlineAt = authority.ring_deadline_at,
                    serverTime = authority.server_time,
                    localNowMs = System.currentTimeMillis()
                )
                // Republish Incoming with the server's peer info and call type before the deadline
                // is scheduled or reconciled.
                _uiState.value = CallUIState.Incoming(
                    callId = callId,
                    peerId = authority.peer_info.user_id,
                    peerNickname = authority.peer_info.nickname ?: "",
                    peerAvatarKey = authority.peer_info.avatar_storage_key,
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
                // fallbackElapsedMs is a deadline on the elapsedRealtime clock. For example, a
                // deadline of 30_000 with a current time of 25_000 leaves 5_000 ms; a passed
                // deadline clamps to 0.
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

    private suspend fun reconcileIncomingAuthority(callId: String, fallbackElapsedMs: Long) {
        // Ignore the request unless the Incoming screen for this same call is still showing.
        val state = _uiState.value as? CallUIState.Incoming ?: return
        if (state.callId != callId) return
        restoreIncomingFromAuthority(callId, fallbackElapsedMs)
    }

}
