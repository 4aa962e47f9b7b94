package com.example.ppim.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.call.CallDeadline
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.call.CallStartAttemptTracker.RingingDisposition
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.CallTerminationSignal
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.data.call.matchesBoundCall
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.DeviceUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CallViewModel @Inject constructor(
    @param:ApplicationContext private val appContext: Context,
    private val wsManager: WsManager,
    internal val callEngine: CallEngine,
    private val callTerminationBus: CallTerminationBus,
    private val incomingCallCoordinator: IncomingCallCoordinator
) : ViewModel() {
    private val gson = Gson()

    private companion object

    // 来电响铃截止定时器（防无限响铃）
    private var incomingDeadlineJob: Job? = null

    // StateFlow 通知 UI 变化
    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)
    private val _isAccepting = MutableStateFlow(false)
    private val operationGeneration = CallOperationGeneration()
    private val startAttemptTracker = CallStartAttemptTracker()
    /**
     * DROP_OLDEST keeps tryEmit from failing. When more than four toasts are pending, the oldest
     * are lost.
     */
    private val _toasts = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * 处理 ws 下发的通话状态变化（accepted / ringing / 结束类事件等）。
     */
    fun handleStateChange(json: JsonObject) {
        // A missing call_id becomes an empty string, while a missing action ignores the whole
        // event.
        val callId = json.get("call_id")?.asString.orEmpty()
        val action = json.get("action")?.asString ?: return
        val msg = json.get("msg")?.asString

        when (action) {
            "offline", "busy", "rejected_by_relationship" -> {
                val current = _uiState.value
                // asString throws on non-primitive JSON, so that case becomes null.
                val clientCallId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
                // This applies only to an outgoing attempt that has no server call id yet and
                // whose client call id matches the event. A failure for any other attempt is
                // ignored.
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
                val clientCallId = runCatching { json.get("client_call_id")?.asString }.getOrNull()
                when (startAttemptTracker.classifyRinging(clientCallId)) {
                    RingingDisposition.CURRENT -> Unit
                    RingingDisposition.CANCEL_STALE -> {
                        if (callId.isNotEmpty()) {
                            rememberCancelledServerCall(callId)
                            // The cancelled id is remembered before the 407 is sent for this stale
                            // attempt.
                            wsManager.send(gson.toJson(mapOf("type" to 407, "call_id" to callId)))
                        }
                        return
                    }
                    RingingDisposition.IGNORE -> {
                        val current = _uiState.value as? CallUIState.Outgoing
                        // An IGNORE ringing is handled only when the outgoing state has no client
                        // call id and already holds this same server call id; anything else is
                        // dropped.
                        if (current?.clientCallId != null || current?.callId != callId) {
                            return
                        }
                    }
                }
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                cancelStartAckWatchdog()
                _uiState.value = current.copy(callId = callId)
                applyOutgoingRingDeadline(json, callId)
            }
            "timeout", "rejected", "ended", "cancelled" -> {
                val boundCallId = when (val state = _uiState.value) {
                    is CallUIState.Outgoing -> state.callId
                    is CallUIState.Incoming -> state.callId
                    is CallUIState.Connected -> state.callId
                    else -> ""
                }
                // The termination is published for every non-empty call id, even one that does not
                // match the current state. A missing or non-integer event_version counts as 3.
                if (callId.isNotEmpty()) {
                    val eventVersion = runCatching { json.get("event_version")?.asInt }
                        .getOrNull() ?: 3
                    callTerminationBus.publish(
                        CallTerminationSignal(
                            callId = callId,
                            eventVersion = eventVersion,
                            reason = if (action == "timeout") "无人接听" else "通话已结束"
                        )
                    )
                }

                val currentOutgoing = _uiState.value as? CallUIState.Outgoing
                // Local teardown happens only when the event names the bound call or the current
                // unbound attempt.
                if (!matchesBoundCall(callId, boundCallId) &&
                    !matchesCurrentUnboundAttempt(json, currentOutgoing)             ) return
                // 先停引擎再 endCall()
                if (callEngine.isInCall()) callEngine.leaveChannel()
                endCall(notifyServer = false)
            }
            "accepted" -> {
                val current = _uiState.value as? CallUIState.Outgoing
                // Accepted can arrive before ringing, so the server call id is bound here first.
                // The !! relies on matchesCurrentUnboundAttempt being true only for a non-null
                // state.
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
        if (!matchesBoundCall(callId, current)) return
        cancelAcceptTimeout()
        incomingDeadlineJob?.cancel()
        incomingDeadlineJob = null
        // If the call was accepted on a different device, the accepting flag is cleared and
        // nothing connects. The accept timeout and ring deadline are already cancelled above.
        val exceptDeviceId = json.get("except_device_id")?.asString
        if (!exceptDeviceId.isNullOrEmpty()) {
            val localDeviceId = DeviceUtils.getDeviceId(appContext)
            if (localDeviceId != exceptDeviceId) {
                _isAccepting.value = false
                return
            }
        }
        _isAccepting.value = false
        incomingCallCoordinator.release(callId, "accepted_ws")

        // The list order must match the casts below: type, peer id, name, avatar key. A null or
        // differently typed field fails its cast.
        val (callType, peerId, peerName, peerAvatarKey) = when (val s = _uiState.value) {
            is CallUIState.Outgoing -> s.let { listOf(it.callType, it.peerId, it.peerName, it.peerAvatarKey) }
            is CallUIState.Incoming -> s.let { listOf(it.callType, it.callerId, it.callerName, it.callerAvatarKey) }
            else -> return
        }

        @Suppress("UNCHECKED_CAST")
        val cType = callType as Int
        @Suppress("UNCHECKED_CAST")
        val pId = peerId as Long
        @Suppress("UNCHECKED_CAST")
        val pName = peerName as String
        @Suppress("UNCHECKED_CAST")
        val pAvatarKey = peerAvatarKey as String

        _uiState.value = CallUIState.Connected(
            callId = callId,
            peerId = pId,
            peerName = pName,
            peerAvatarKey = pAvatarKey,
            callType = cType,
            startTime = System.currentTimeMillis()
        )

        ensureRtcJoined(callId, cType)
    }

    // ========== 去电振铃截止时间 ==========
    /** 按 ringing 下发的截止时间处理去电振铃：已过期立即对账，否则按剩余时长定时。 */
    private fun applyOutgoingRingDeadline(json: JsonObject, callId: String) {
        val remaining = CallDeadline.remainingMsFromRingingPayload(json, System.currentTimeMillis())
        if (remaining != null) {
            // An already-expired deadline is reconciled only if the same outgoing call is still
            // current. The generation snapshot is taken before the launch.
            if (remaining <= 0L) {
                val current = _uiState.value as? CallUIState.Outgoing ?: return
                if (current.callId != callId) return
                val generation = operationGeneration.snapshot()
                viewModelScope.launch {
                    reconcileRingingDeadline(callId, generation, "caller")
                }
            } else {
                // This reuses incomingDeadlineJob, so handleAccepted also cancels the outgoing
                // ring deadline.
                scheduleIncomingDeadline(callId, remaining)
            }
            return
        }
        // 没有截止时间时交给 reconcileOutgoingRingDeadline 对账。
        val generation = operationGeneration.snapshot()
        viewModelScope.launch {
            reconcileOutgoingRingDeadline(callId, generation)
        }
    }
}
