package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.agora.CallForegroundGate
import com.example.ppim.data.agora.CallForegroundSession
import com.example.ppim.data.call.AcceptTimeoutAuthorityDisposition
import com.example.ppim.data.call.CallJoinGate
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.acceptTimeoutAuthorityDisposition
import com.example.ppim.data.remote.dto.CallStateResponse
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CallViewModel(
    private val callRepository: CallRepository,
    private val callEngine: CallEngine,
    private val wsManager: WsManager,
    private val gson: Gson,
    private val foregroundSession: CallForegroundSession,
    private val callTerminationBus: CallTerminationBus
) : ViewModel() {

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)

    // 防并发：accept 流程进行中的标记
    private val _isAccepting = MutableStateFlow(false)

    private val operationGeneration = CallOperationGeneration()

    /**
     * Without replay, a toast emitted while nobody collects is lost; one toast can wait in the
     * buffer for a slow collector, and tryEmit drops any beyond that.
     */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * Stays 0 until completeRtcJoin accepts a joined callback.
     */
    private val _myUid = MutableStateFlow(0)

    // 硬上限计时与心跳
    private var currentHardEndAt: Long = 0L
    private var hardEndJob: Job? = null
    private var heartbeatJob: Job? = null

    internal var foregroundTicket: CallForegroundGate.Ticket? = null

    /** 等待 Agora joined 回执的 pending 加入。 */
    internal var pendingRtcJoin: PendingRtcJoin? = null
    private var rtcJoinWatchdogJob: Job? = null
    private val rtcJoinGate = CallJoinGate()

    /** 通话接通后启动维护：token 续期、心跳循环与硬上限计时。 */
    private fun startCallMaintenance(
        callId: String,
        expireAt: Long,
        hardEndAt: Long,
        renewBeforeSec: Int,
        heartbeatIntervalSec: Int
    ) {
        // With no foreground ticket the connected notice is skipped, but maintenance still starts.
        foregroundTicket?.let { foregroundSession.connected(it) }
        currentHardEndAt = hardEndAt
        scheduleTokenRenew(callId, expireAt, hardEndAt, renewBeforeSec)
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            com.example.ppim.data.agora.heartbeatLoop(
                intervalSec = heartbeatIntervalSec,
                repo = callRepository,
                callId = callId,
                qualityProvider = { null }
            )
        }
        hardEndJob?.cancel()
        // A hardEndAt of 0 or less means no time limit, though any earlier watch was already
        // cancelled above.
        if (hardEndAt > 0) {
            // The generation is captured now, so a later operation makes the hard-end watch treat
            // this call as no longer current.
            val terminalGeneration = operationGeneration.snapshot()
            hardEndJob = viewModelScope.launch {
                com.example.ppim.data.call.hardEndWatch(
                    hardEndAtEpochSec = hardEndAt,
                    repo = callRepository,
                    operationGeneration = terminalGeneration,
                    expectedCallId = callId,
                    isCurrentConnected = { generation, expectedCallId ->
                        isCurrentConnected(generation, expectedCallId)
                    },
                    onHardEnd = {
                        _toasts.tryEmit("通话已达本次通话最长时限")
                        endCall(notifyServer = false)
                    }
                )
            }
        }
    }

    /** Agora join 成功回执：确认仍是当前加入后记录 uid 并启动通话维护。 */
    internal fun completeRtcJoin(channel: String, uid: Int) {
        val pending = pendingRtcJoin ?: return
        val callId = pending.ticket.callId
        // Any mismatch means the callback belongs to an older or abandoned join, so pending state
        // and the watchdog are left alone.
        if (pending.token.channel_name != channel ||
            !rtcJoinGate.isCurrent(pending.ticket) ||
            !isCurrentConnected(pending.generation, callId) ||
            !callEngine.isJoinedChannel(channel)
        ) {
            L.d("CALL: ignored stale RTC join callback channel=$channel")
            return
        }
        // Only a ticket that markJoined accepts goes on; if it returns false, nothing is cleared
        // and maintenance does not start.
        if (!rtcJoinGate.markJoined(pending.ticket)) return
        rtcJoinGate.finish(pending.ticket)
        pendingRtcJoin = null
        rtcJoinWatchdogJob?.cancel()
        rtcJoinWatchdogJob = null
        _myUid.value = uid
        val token = pending.token
        startCallMaintenance(callId, token.expire_at, token.hard_end_at, token.renew_before_sec, token.heartbeat_interval_sec)
    }

    /** 当前 Connected 通话的 pending join 失败：结束加入登记并走连接失败处理。 */
    internal fun failPendingRtcJoin(message: String) {
        val pending = pendingRtcJoin ?: return
        val callId = pending.ticket.callId
        // A failure for a call that is no longer connected is dropped, and pendingRtcJoin is kept.
        if (!isCurrentConnected(pending.generation, callId)) return
        rtcJoinGate.finish(pending.ticket)
        pendingRtcJoin = null
        rtcJoinWatchdogJob?.cancel()
        rtcJoinWatchdogJob = null
        failConnectedSetup(callId, pending.generation, message)
    }

    /** 只处理仍 Connected 的同一通话：提示、发送 408 通知、离开频道并挂断。 */
    internal fun failConnectedSetup(callId: String, generation: Long, message: String) {
        if (!isCurrentConnected(generation, callId)) return
        _toasts.tryEmit(message)
        // The 408 notice goes out over the socket before the channel is left.
        val notice = gson.toJson(mapOf("type" to 408, "call_id" to callId))
        wsManager.send(notice)
        callEngine.leaveChannel()
        // The local end does not notify the server; the explicit hangup below does that in its own
        // coroutine.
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
        // Three fetches with 500 ms only between them, so at most 1000 ms of waiting plus fetch
        // time before falling back to hangup.
        repeat(3) { attempt ->
            if (!isCurrentAccepting(generation, callId)) return
            when (val state = callRepository.fetchState(callId)) {
                is Resource.Success -> {
                    // The fetch suspends, so the accept may have been superseded meanwhile.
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
        // A missing state or an already terminal event version ends the call locally without
        // further server calls.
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
                // If the conditional reject fails, the call is hung up rather than left
                // unresolved.
                if (recoveryBody !is Resource.Success) {
                    boundedAcceptTimeoutHangup(callId, generation)
                    return
                }
                if (!isCurrentAccepting(generation, callId)) return
                val recovered = recoveryBody.data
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
        _toasts.tryEmit("接听状态确认失败，正在结束通话")
        // The hangup result is ignored; the local end follows unless the operation changed while
        // the request ran.
        callRepository.act(callId, ACTION_HANGUP)
        if (!isCurrentAccepting(generation, callId)) return
        endCall(notifyServer = false)
    }

    /**
     * All three must hold: same generation, accept still in progress, and the UI still Incoming
     * for this exact callId.
     */
    private fun isCurrentAccepting(generation: Long, callId: String): Boolean =
        operationGeneration.isCurrent(generation) &&
            _isAccepting.value &&
            (_uiState.value as? CallUIState.Incoming)?.callId == callId
}

// 字符串常量
private const val ACTION_HANGUP = "hangup"
private const val ACTION_REJECT_IF_RINGING = "reject_if_ringing"
