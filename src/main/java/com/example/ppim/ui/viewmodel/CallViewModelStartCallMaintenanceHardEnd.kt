/*
 * At the hard-end time, if the same call is still connected, sends a type-408 socket message,
 * leaves the channel, ends the call locally and posts a hangup.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CallViewModel.enforceHardEnd(hardEndAt: Long, generation: Long, callId: String) {
    // Waits at least 1 s, even when the deadline has already passed.
    delay(maxOf(1000L, hardEndAt - System.currentTimeMillis()))
    if (!isCurrentConnected(generation, callId)) return
    _toasts.tryEmit("通话已达最大时长")
    wsManager.send(gson.toJson(mapOf("type" to 408, "call_id" to callId)))
    if (callEngine.isInCall()) callEngine.leaveChannel()
    endCall(false)
    viewModelScope.launch { callRepository.act(callId, "hangup") }
}
