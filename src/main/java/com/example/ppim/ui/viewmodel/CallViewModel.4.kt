package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.ppim.data.agora.CallEngine
import com.example.ppim.data.call.CallDeadline
import com.example.ppim.data.call.CallOperationGeneration
import com.example.ppim.data.call.CallTerminationBus
import com.example.ppim.data.call.IncomingCallCoordinator
import com.example.ppim.data.call.matchesStartAckAuthority
import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.data.repository.CallRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CallViewModel(
    private val wsManager: WsManager,
    private val callRepository: CallRepository,
    private val callEngine: CallEngine
) : ViewModel() {

    /** 通话终态：按 event_version 判定 */
    private val callTerminationBus = CallTerminationBus()

    /** 操作代次 - 判断异步结果是否已过期 */
    private val operationGeneration = CallOperationGeneration()

    /** 入站来电协调器 */
    private val incomingCallCoordinator = IncomingCallCoordinator()

    private val _uiState = MutableStateFlow<CallUIState>(CallUIState.Idle)

    /** 来电接听流程进行中 */
    private val _isAccepting = MutableStateFlow(false)

    /** 一次性 toast */
    private val _toasts = MutableSharedFlow<String>()

    // ── On-demand restore ────────────────────────────────────────
    /**
     * 按需恢复通话状态：以服务端活跃通话校正本地状态。
     *
     * @param expectingCall 为 true 时，服务端无活跃通话会提示“通话已结束”
     * @return 拉取活跃通话失败时为 false，其余为 true
     */
    suspend fun restoreActiveCall(expectingCall: Boolean): Boolean {
        // 本地 Incoming 且正在接听时的 callId
        val restoredIncoming = (_uiState.value as? CallUIState.Incoming)
            ?.takeIf { _isAccepting.value }
            ?.callId
        // Only an Incoming call that is being accepted keeps its accept timeout and flag.
        // Otherwise they are cleared before the server state is applied.
        if (restoredIncoming == null) {
            cancelAcceptTimeout()
            _isAccepting.value = false
        }

        // Taken before the fetch. Any operation that bumps the generation while fetchActive
        // suspends makes this result stale.
        val restoreGeneration = operationGeneration.snapshot()

        val result = callRepository.fetchActive()
        if (result is Resource.Success) {
            // A stale result is not a failure. Return true and leave the newer state alone.
            if (!operationGeneration.isCurrent(restoreGeneration)) {
                return true
            }

            val active = result.data
            // Read after the fetch, because the UI state may have changed while fetchActive was
            // suspended.
            val stateAfterFetch = _uiState.value
            // 恢复活跃通话状态
            // 本地 Outgoing 尚无 callId 但已有 client_call_id 时，
            // 用 client_call_id 匹配服务端活跃 call
            val pendingOutgoing = (stateAfterFetch as? CallUIState.Outgoing)
                ?.takeIf { it.callId.isEmpty() && !it.clientCallId.isNullOrEmpty() }

            // The server has no active call. A pending Outgoing still waiting for its ack keeps
            // its state; everything else is torn down locally without notifying the server.
            if (active == null) {
                if (pendingOutgoing != null) {
                    // 等待 ack 中，不清状态
                    return true
                }
                // 服务器无活跃通话：清理本地通话状态
                if (expectingCall) {
                    _toasts.tryEmit("通话已结束")
                }
                // Leave the RTC channel first, so endCall does not leave media running.
                if (callEngine.isInCall()) callEngine.leaveChannel()
                incomingCallCoordinator.releaseStaleAccepted("restore_no_active")
                endCall(notifyServer = false)
                return true
            }

            // pendingOutgoing 时须 client_call_id 与服务端一致，否则不动状态
            if (pendingOutgoing != null
                && !matchesStartAckAuthority(pendingOutgoing.clientCallId, active.client_call_id, active.role)
            ) {
                // The pending Outgoing belongs to a different start request, so the server call is
                // not applied.
                return true
            }

            // callId 匹配守卫：本地通话 callId 与远端不同时，不覆盖 UI
            val localCallId = when (val uiSnapshot = stateAfterFetch) {
                is CallUIState.Outgoing -> uiSnapshot.callId
                is CallUIState.Incoming -> uiSnapshot.callId
                is CallUIState.Connected -> uiSnapshot.callId
                else -> ""
            }
            // An empty local callId (Idle, or Outgoing before ack) never counts as a mismatch, so
            // the server call may fill it in.
            val callIdMismatch = localCallId.isNotEmpty()
                && localCallId != active.call_id

            if (callIdMismatch) {
                return true
            }

            // 终态去重：active 恢复路径也检查终态
            if (callTerminationBus.isTerminal(active.call_id, active.event_version)) {
                incomingCallCoordinator.releaseStaleAccepted("restore_terminal")
                endCall(notifyServer = false)
                return true
            }

            // Connected 路径
            if (active.status == 1) {
                // 取消 start ack watchdog 与接听超时，解除接听标记
                cancelStartAckWatchdog()
                cancelAcceptTimeout()
                _isAccepting.value = false
                // 已接通：释放 coordinator 中的该通话
                incomingCallCoordinator.release(active.call_id, "restore_connected")
                // 已是同一通话的 Connected 且仍在频道中时不重复写入
                val current = _uiState.value
                // Rewrite only if this is a different call or the engine has left the channel. A
                // Connected state that has lost its RTC session is rebuilt and rejoined.
                val isAlreadyConnected = current is CallUIState.Connected
                    && current.callId == active.call_id
                    && callEngine.isInCall()
                if (!isAlreadyConnected) {
                    val peerInfo = active.peer_info
                    _uiState.value = CallUIState.Connected(
                        callId = active.call_id,
                        peerId = peerInfo.user_id,
                        peerNickname = peerInfo.nickname ?: "",  // String Nullable
                        peerAvatarKey = peerInfo.avatar_storage_key,
                        callType = active.call_type,
                        connectedAtMs = active.answered_at ?: System.currentTimeMillis()
                    )
                    // 确保已加入 RTC 频道
                    ensureRtcJoined(active.call_id, active.call_type)
                }
            } else if (active.status == 0) {
                // 已是 Connected 时，ringing 快照不得覆盖
                val current = _uiState.value
                // A ringing snapshot is older than a local Connected and must not downgrade it.
                if (current is CallUIState.Connected) {
                    L.d("CALL: stale ringing snapshot ignored (connected) callId=${active.call_id}")
                    return true
                }

                // 恢复 Incoming/Outgoing 状态（role 以 server 为准）
                // 本地已在接听同一来电时跳过
                if (restoredIncoming == active.call_id) {
                    return true
                }
                val peerInfo = active.peer_info
                if (active.role == "caller") {
                    // 我是 caller
                    cancelStartAckWatchdog()
                    _uiState.value = CallUIState.Outgoing(
                        callId = active.call_id,
                        clientCallId = active.client_call_id,
                        calleeId = peerInfo.user_id,
                        calleeNickname = peerInfo.nickname ?: "",  // String Nullable
                        calleeAvatarKey = peerInfo.avatar_storage_key,
                        callType = active.call_type,
                        serverAcked = true
                    )
                    // caller Outgoing 到期驱动：用 ring_deadline_at 差值；已到期则走 conditional 收敛
                    val remainingMs = CallDeadline.remainingMs(
                        active.ring_deadline_at, active.server_time, System.currentTimeMillis()
                    )
                    // Zero or negative means the ring deadline has passed. The conditional path
                    // resolves it under restoreGeneration, so a newer operation can supersede it.
                    if (remainingMs > 0L) {
                        scheduleIncomingDeadline(active.call_id, remainingMs)
                    } else {
                        reconcileDeadlineWithConditionalAction(
                            active.call_id, restoreGeneration, "caller"
                        )
                    }
                } else {
                    // 我是 callee
                    val remainingMs = CallDeadline.remainingMs(
                        active.ring_deadline_at, active.server_time, System.currentTimeMillis()
                    )
                    // 仅 state=ringing 时保留 Incoming 并重排到期处理，否则直接结束
                    if (active.state != "ringing") {
                        // Any callee state other than ringing cannot be answered any more.
                        endCall(notifyServer = false)
                    } else {
                        _uiState.value = CallUIState.Incoming(
                            callId = active.call_id,
                            callerId = peerInfo.user_id,
                            callerNickname = peerInfo.nickname ?: "",  // String Nullable
                            callerAvatarKey = peerInfo.avatar_storage_key,
                            callType = active.call_type
                        )
                        if (remainingMs > 0L) {
                            scheduleIncomingDeadline(active.call_id, remainingMs)
                        } else {
                            // 已到期：走 conditional 收敛
                            reconcileDeadlineWithConditionalAction(
                                active.call_id, restoreGeneration, "callee"
                            )
                        }
                    }
                }
            }
            return true
        }
        if (result is Resource.Error) {
            // A stale error is ignored like a stale success and does not report failure.
            if (!operationGeneration.isCurrent(restoreGeneration)) return true
            L.w("CALL: restoreActiveCall failed: ${result.message}")
        }
        // Reached on Error, or on any other Resource that is neither Success nor Error.
        return false
    }

    /** 订阅 WS 事件 */
    private fun observeWsEvents() {
        viewModelScope.launch {
            // The collector gets the launch scope, so any work it starts is cancelled with
            // viewModelScope.
            wsManager.events.collect(
                WsEventCollector(owner = this@CallViewModel, scope = this)
            )
        }
    }

    /** 订阅通话引擎事件 */
    private fun observeEngineEvents() {
        viewModelScope.launch {
            callEngine.events.collect(EngineEventCollector(owner = this@CallViewModel))
        }
    }

}
