/*
 * Sleeps until the absolute ring deadline, then reconciles it if the same call generation is still
 * ringing.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import kotlinx.coroutines.delay

private suspend fun CallViewModel.scheduleIncomingDeadlineAfter(remainingMs: Long, generation: Long, callId: String) {
    // A zero or negative remaining time still waits 1 ms.
    delay(remainingMs.coerceAtLeast(1L))
    val role = currentRingingRole(generation, callId) ?: return
    L.d("CALL: absolute ring deadline reached; reconciling authority callId=$callId")
    reconcileRingingDeadline(callId, generation, role)
}
