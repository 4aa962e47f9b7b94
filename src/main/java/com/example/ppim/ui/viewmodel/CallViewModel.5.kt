package com.example.ppim.ui.viewmodel

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.call.CallDeadline
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.L
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part of the CallViewModel class. This part handles incoming call
// invitations and peer ringing notices from the server and updates the call state.
// Members used here but declared in other parts of the class:
//   private fun applyOutgoingRingDeadline(json: JsonObject, callId: String)
//   private fun cancelStartAckWatchdog()
//   private fun rememberCancelledServerCall(callId: String)
//   private fun scheduleIncomingDeadline(callId: String, remainingMs: Long)
//   suspend fun reconcileRingingDeadline(callId: String, generation: Long, localRole: String)
//   private suspend fun reconcileIncomingAuthority(callId: String, fallbackExpiresAtElapsedMs: Long)
//   abstract class CallUIState
class CallViewModel constructor(
    private val wsManager: WsManager,
    private val gson: Gson,
    private val callTerminationBus: CallTerminationBus,
) : ViewModel() {

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)

    private companion object

    private val operationGeneration = CallOperationGeneration()
    private val startAttemptTracker = CallStartAttemptTracker()
    private val cancelledServerCallIds = LinkedHashSet<String>()

    private fun handleIncoming(json: JsonObject) {
        // Only an idle view model takes an invitation; one that arrives during any other call
        // state is dropped without a 403 reply.
        if (_uiState.value !is CallUIState.Idle) return
        val callId = json.get("call_id")?.takeUnless { it.isJsonNull }?.asString
            ?: error("Type 402 缺少 call_id")
        val callerId = json.get("caller_id")?.takeUnless { it.isJsonNull }?.asLong
            ?: error("Type 402 缺少 caller_id")
        val callType = json.get("call_type")?.takeUnless { it.isJsonNull }?.asInt ?: 0
        val serverCallId = callId.toLongOrNull()
        // Throws unless call_id parses as a positive Long, caller_id is positive and call_type is
        // 0 or 1.
        check(serverCallId != null && serverCallId > 0L && callerId > 0L && callType >= 0 && callType < 2) {
            "Type 402 通话身份无效"
        }
        // A missing or unparsable event_version counts as version 1.
        val eventVersion = runCatching { json.get("event_version")?.asInt }.getOrNull() ?: 1
        // Checked before any state change, so an invitation delivered after that call's terminal
        // control never shows a ringing screen.
        if (callTerminationBus.isTerminal(callId, eventVersion)) {
            L.d("CALL: ignored delayed incoming after terminal control callId=$callId")
            return
        }
        val callerInfo = json.get("caller_info")?.takeUnless { it.isJsonNull }?.asJsonObject
        val nickname = callerInfo?.get("nickname")?.takeUnless { it.isJsonNull }?.asString
        val avatarKey = callerInfo?.get("avatar_storage_key")?.takeUnless { it.isJsonNull }?.asString
        val ringDeadlineAt = runCatching { json.get("ring_deadline_at")?.takeUnless { it.isJsonNull }?.asLong }.getOrNull()
        val serverTime = runCatching { json.get("server_time")?.takeUnless { it.isJsonNull }?.asLong }.getOrNull()
        // Invalidated before publishing Incoming, so work tied to an earlier generation sees
        // itself as stale.
        operationGeneration.invalidate()
        _uiState.value = CallUIState.Incoming(callId, callerId, nickname ?: "", avatarKey, callType)
        // Use the server's ring deadline when it is consistent, otherwise fall back to 30s
        val remainingMs = if (ringDeadlineAt != null && serverTime != null && ringDeadlineAt > serverTime) {
            CallDeadline.remainingMs(ringDeadlineAt, serverTime, System.currentTimeMillis())
        } else {
            30_000L
        }
        // The ring window has already passed, so the server is asked for the outcome instead of
        // scheduling a timer or sending 403.
        if (remainingMs <= 0L) {
            val generation = operationGeneration.snapshot()
            viewModelScope.launch { reconcileRingingDeadline(callId, generation, "callee") }
            return
        }
        scheduleIncomingDeadline(callId, remainingMs)
        // Monotonic clock, unaffected by wall-clock changes; e.g. elapsed 1_000_000 plus 20_000
        // gives 1_020_000.
        val fallbackExpiresAtElapsedMs = SystemClock.elapsedRealtime() + remainingMs
        viewModelScope.launch { reconcileIncomingAuthority(callId, fallbackExpiresAtElapsedMs) }
        wsManager.send(gson.toJson(mapOf("type" to 403, "call_id" to callId)))
    }

    private fun handlePeerRinging(json: JsonObject) {
        val callId = json.get("call_id")?.asString ?: return
        val clientCallId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
        when (startAttemptTracker.classifyRinging(clientCallId)) {
            CallStartAttemptTracker.RingingDisposition.CURRENT -> {
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                // An empty callId means the start is not yet acknowledged, so the server's id is
                // adopted.
                if (current.callId.isNotEmpty() && current.callId != callId) return
                cancelStartAckWatchdog()
                _uiState.value = current.copy(callId = callId, peerAccepted = true)
                applyOutgoingRingDeadline(json, callId)
            }
            CallStartAttemptTracker.RingingDisposition.IGNORE -> {
                // Ringing for a call this client already cancelled is consumed once and ignored.
                if (cancelledServerCallIds.remove(callId)) return
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                if (current.callId != callId) return
                _uiState.value = current.copy(peerAccepted = true)
                applyOutgoingRingDeadline(json, callId)
            }
            CallStartAttemptTracker.RingingDisposition.CANCEL_STALE -> {
                // Recorded before sending 407, so a later ringing notice for this call is dropped.
                rememberCancelledServerCall(callId)
                wsManager.send(gson.toJson(mapOf("type" to 407, "call_id" to callId)))
            }
        }
    }

}
