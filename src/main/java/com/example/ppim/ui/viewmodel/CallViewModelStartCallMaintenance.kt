/*
 * Sends heartbeats for a connected call at a fixed interval until that call is no longer the
 * connected one or the server says it ended.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.delay

internal suspend fun CallViewModel.runCallHeartbeat(heartbeatIntervalSec: Int, callId: String) {
    // The interval is at least 5 s, so 3 gives 5000 ms.
    val intervalMs = maxOf(5, heartbeatIntervalSec) * 1000L
    while (true) {
        val current = _uiState.value as? CallViewModel.CallUIState.Connected ?: break
        if (current.callId != callId) break
        val r = callRepository.heartbeat(callId)
        // 600005: the server reports that the call has ended
        if (r is Resource.Error && r.code == 600005) {
            L.w("CALL: heartbeat reports call ended, closing callId=$callId")
            _toasts.tryEmit("通话已结束")
            if (callEngine.isInCall()) callEngine.leaveChannel()
            endCall(false)
            break
        }
        // Other errors are ignored, and the loop tries again after the interval.
        delay(intervalMs)
    }
}
