package com.example.ppim.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.agora.CallForegroundGate
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.call.CallJoinGate
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.CallTerminationSignal
import com.example.ppim.data.call.RingDeadlineAuthorityDisposition
import com.example.ppim.data.call.matchesBoundCall
import com.example.ppim.data.call.ringDeadlineAuthorityDisposition
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.DeviceUtils
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.google.gson.JsonObject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Outgoing ring deadline reconciliation, starting the RTC join with its token fetch,
// and handling a dismiss message. Members used here but declared in other parts of this class:
//   internal fun completeRtcJoin(channel: String, uid: Int)
//   internal fun failConnectedSetup(callId: String, generation: Long, message: String)
//   internal fun endCall(notifyServer: Boolean)
//   internal fun isCurrentConnected(generation: Long, callId: String): Boolean
//   private fun scheduleIncomingDeadline(callId: String, remainingMs: Long)
//   private suspend fun reconcileDeadlineWithConditionalAction(callId: String, generation: Long, localRole: String)
//   private fun restoreConnectedFromDeadlineAuthority(callId: String, generation: Long, authority: CallStateResponse)
//   internal fun currentRingingRole(generation: Long, callId: String): String
//   sealed class CallUIState
//   class PendingRtcJoin
class CallViewModel(
    private val callRepository: CallRepository,
    private val callEngine: CallEngine,
    private val foregroundSession: CallForegroundSession,
    private val appContext: Context,
    private val callTerminationBus: CallTerminationBus
) : ViewModel() {

    private companion object

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)

    private var rtcJoinJob: Job? = null
    private var rtcJoinWatchdogJob: Job? = null
    private val operationGeneration = CallOperationGeneration()
    private val rtcJoinGate = CallJoinGate()
    private var pendingRtcJoin: PendingRtcJoin? = null
    private var foregroundTicket: CallForegroundGate.Ticket? = null

    private suspend fun reconcileOutgoingRingDeadline(callId: String, generation: Long) {
        when (val result = callRepository.fetchState(callId)) {
            is Resource.Success -> {
                // The result is ignored if a newer operation started or the UI is no longer
                // ringing out for this callId.
                if (!operationGeneration.isCurrent(generation)) return
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                if (current.callId != callId) return
                // A success with no state data is treated as the call being gone, and it ends
                // locally without notifying the server.
                val state = result.data ?: run {
                    endCall(notifyServer = false)
                    return
                }
                if (callTerminationBus.isTerminal(callId, state.event_version)) {
                    endCall(notifyServer = false); return
                }
                when (ringDeadlineAuthorityDisposition(
                    callId = callId,
                    localRole = "caller",
                    authorityCallId = state.call_id,
                    role = state.role,
                    status = state.status,
                    state = state.state,
                    acceptedByThisDevice = state.accepted_by_this_device
                )) {
                    RingDeadlineAuthorityDisposition.RESTORE_CONNECTED ->
                        restoreConnectedFromDeadlineAuthority(callId, generation, state)
                    RingDeadlineAuthorityDisposition.CONTINUE_RINGING -> {
                        val deadline = com.example.ppim.data.call.CallDeadline.remainingMs(
                            state.ring_deadline_at, state.server_time, System.currentTimeMillis()
                        )
                        // With time left, a deadline is scheduled for the remainder. Otherwise the
                        // deadline action is reconciled now.
                        if (deadline > 0L) scheduleIncomingDeadline(callId, deadline)
                        else reconcileDeadlineWithConditionalAction(callId, generation, "caller")
                    }
                    RingDeadlineAuthorityDisposition.END_LOCAL -> endCall(notifyServer = false)
                }
            }
            is Resource.Error -> {
                L.w("CALL: outgoing deadline reconciliation failed callId=$callId: ${result.message}")
                // On a fetch error, the fallback runs only while this call is still ringing in the
                // caller role.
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
        val ticket = rtcJoinGate.tryBegin(callId) ?: return
        // The gate has already admitted this attempt, so any previous join job is cancelled before
        // the new one starts.
        rtcJoinJob?.cancel()
        rtcJoinJob = viewModelScope.launch { fetchTokenAndJoin(ticket, callType) }
    }

    /**
     * Fetches the token and joins the RTC channel.
     */
    private suspend fun fetchTokenAndJoin(joinTicket: CallJoinGate.Ticket, callType: Int) {
        val callId = joinTicket.callId
        // The generation is captured before any suspension, so later checks can tell whether a
        // newer operation has started.
        val generation = operationGeneration.snapshot()
        // An existing foreground ticket is reused if it can be bound to this callId. Otherwise a
        // new session is begun and kept, and a null ticket fails the setup.
        val foregroundSessionTicket = foregroundTicket
            ?.takeIf { foregroundSession.bind(it, callId) }
            ?: foregroundSession.begin("call:$callId", callType == 1, "正在接通")
                .also { foregroundTicket = it }
        if (foregroundSessionTicket == null) {
            // Every failure path finishes the gate ticket, so a later ensureRtcJoined can be
            // admitted again.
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
        when (val result = callRepository.fetchToken(callId)) {
            is Resource.Success -> {
                // The token fetch suspends, so the generation, the Connected state, the
                // termination bus and the join gate are checked again. A late response for a
                // replaced or ended call is dropped.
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
                // The foreground service may have stopped while the token was being fetched.
                if (!foregroundSession.isReady(foregroundSessionTicket)) {
                    rtcJoinGate.finish(joinTicket)
                    failConnectedSetup(callId, generation, "通话服务已停止，请重试")
                    return
                }
                val joined = try {
                    callEngine.joinChannel(
                        tokenResponse.app_id,
                        tokenResponse.token,
                        tokenResponse.channel_name,
                        tokenResponse.uid,
                        callType == 1
                    )
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops; only other join
                    // errors count as a failed join.
                    throw cancelled
                } catch (error: Exception) {
                    L.e("CALL: joinChannel threw callId=$callId", error)
                    false
                }
                // A gate that moved on during joinChannel is treated like a failed join, and the
                // ticket is released.
                if (!joined || !rtcJoinGate.isCurrent(joinTicket)) {
                    rtcJoinGate.finish(joinTicket)
                    failConnectedSetup(callId, generation, "加入通话失败")
                    return
                }
                // The pending join is stored before the channel check, so completion can find it
                // whether it runs now or later.
                pendingRtcJoin = PendingRtcJoin(joinTicket, generation, tokenResponse)
                // If the engine already reports the channel as joined, completion runs at once.
                // Otherwise a watchdog waits for it.
                if (callEngine.isJoinedChannel(tokenResponse.channel_name)) {
                    completeRtcJoin(tokenResponse.channel_name, tokenResponse.uid.toInt())
                } else {
                    // Any earlier watchdog is cancelled so that only one watches this join.
                    rtcJoinWatchdogJob?.cancel()
                    rtcJoinWatchdogJob = viewModelScope.launch {
                        watchRtcJoin(joinTicket, generation, callId)
                    }
                }
            }
            is Resource.Error -> {
                val stillCurrent = operationGeneration.isCurrent(generation) &&
                    (_uiState.value as? CallUIState.Connected)?.callId == callId &&
                    !callTerminationBus.isTerminal(callId, 2) &&
                    rtcJoinGate.isCurrent(joinTicket)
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
        // A missing or malformed field yields null instead of throwing.
        val callId = runCatching { json.get("call_id")?.asString }.getOrNull()
        if (!callId.isNullOrEmpty()) {
            val eventVersion = runCatching { json.get("event_version")?.asInt }.getOrNull() ?: 3
            // Termination is published for any named call, even one not shown as incoming, so
            // later isTerminal checks see it.
            callTerminationBus.publish(CallTerminationSignal(callId, eventVersion, "通话已结束"))
        }
        val incoming = _uiState.value as? CallUIState.Incoming
        // Only an incoming call bound to this callId is ended.
        if (matchesBoundCall(callId, incoming?.callId)) {
            endCall(false)
        }
    }
}
