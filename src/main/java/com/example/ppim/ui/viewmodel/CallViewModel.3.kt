package com.example.ppim.ui.viewmodel

import android.view.TextureView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallStartAttemptTracker
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.L
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CallViewModel(
    private val wsManager: WsManager,
    private val callEngine: CallEngine,
    private val incomingCallCoordinator: IncomingCallCoordinator,
    private val operationGeneration: CallOperationGeneration,
    private val startAttemptTracker: CallStartAttemptTracker,
    private val acceptTimeoutMs: Long
    ) : ViewModel() {

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)
    private val _isAccepting = MutableStateFlow(false)
    /**
     * tryEmit never suspends; a toast that finds this one-slot buffer full is dropped.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val _myUid = MutableStateFlow<Int?>(null)
    private val _remoteUid = MutableStateFlow<Int?>(null)

    private val gson = Gson()
    private var acceptTimeoutJob: Job? = null
    private var incomingDeadlineJob: Job? = null

    private fun sendAcceptCall(s: CallUIState.Incoming) {
        // Guards against a second tap sending the accept twice; the flag is set before the send so
        // a re-entrant call also returns.
        if (_isAccepting.value) return
            _isAccepting.value = true

        val payload = mapOf(
            "type" to 405,
            "call_id" to s.callId
        )
        if (!wsManager.send(gson.toJson(payload))) {
            _toasts.tryEmit("网络异常，请重试")
            // The socket did not take the message, so the server is not told either.
            endCall(notifyServer = false); return
        }
        // The incoming deadline is cancelled first so it cannot end a call that has just been
        // accepted.
        incomingDeadlineJob?.cancel()
        incomingDeadlineJob = null
        incomingCallCoordinator.release(s.callId, "accept_in_app")
        val callId = s.callId
        // The snapshot lets reconciliation tell whether another call operation has happened since
        // this accept.
        val generation = operationGeneration.snapshot()
        cancelAcceptTimeout()
        // If the server has not confirmed the accept (type 409) in time, reconcile with it.
        acceptTimeoutJob = viewModelScope.launch {
            delay(acceptTimeoutMs)
            val currentState = _uiState.value
            // Reconciles only if the accept is still pending for this same call; a confirm, a new
            // call or an end makes the timer a no-op.
            if (_isAccepting.value && currentState is CallUIState.Incoming && currentState.callId == callId) {
                L.w("CALL: accept 超时($acceptTimeoutMs ms) 未收到 Type 409, reconciling callId=$callId")
                acceptTimeoutJob = null
                reconcileTimedOutAccept(callId, generation)
            }
        }
    }

    fun rejectCall() {
        val s = _uiState.value as? CallUIState.Incoming ?: return
        val payload = mapOf(
            "type" to 406,
            "call_id" to s.callId
        )
        wsManager.send(gson.toJson(payload))
        endCall(notifyServer = false)
    }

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
            _uiState.value = CallUIState.Idle
        }
    }

    fun hangupCall() {
        val s = _uiState.value as? CallUIState.Connected ?: return
        val payload = mapOf(
            "type" to 408,
            "call_id" to s.callId
        )
        wsManager.send(gson.toJson(payload))
        // Only a connected call has joined the channel; reject and cancel do not leave it.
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
        // 0 is used while the local uid is still unknown.
        callEngine.setupLocalVideo(view, _myUid.value?.toLong() ?: 0L)
    }

    fun bindRemoteVideo(view: TextureView) {
        val uid = _remoteUid.value
        if (uid != null) {
            callEngine.setupRemoteVideo(view, uid)
        }
    }

    fun onForceOffline() {
        val state = _uiState.value
        if (state is CallUIState.Outgoing) {
            // Each state sends its own end message (407, 406 or 408), and only when it has a
            // callId.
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

    suspend fun restoreActiveCallWithRetry(
        expectingCall: Boolean = false,
        attempts: Int = 3,
        retryDelayMs: Long = 2000L
    ) {
        repeat(attempts) { index ->
            val ok = try {
                restoreActiveCall(expectingCall)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the caller stops the retries instead of counting as
                // a failed attempt.
                throw cancelled
            } catch (error: Exception) {
                L.w(
                    "CALL: restore attempt ${index + 1}/$attempts crashed: " +
                        error.message
                )
                false
            }
            if (ok) return
            // No wait after the last attempt; with 3 attempts and 2000 ms, at most 4000 ms is
            // spent waiting.
            if (index + 1 < attempts) delay(retryDelayMs)
        }
        L.w(
            "CALL: active-call restoration exhausted ${attempts} attempts"
        )
    }

}
