/*
 * Fails a pending RTC join if, 15 seconds later, the same join ticket is still pending and the
 * same connected generation and call are current.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.call.CallJoinGate
import kotlinx.coroutines.delay

internal suspend fun CallViewModel.failJoinAfterTimeout(
    ticket: CallJoinGate.Ticket,
    generation: Long,
    callId: String
) {
    delay(15_000)
    val pending = pendingRtcJoin
    if (pending?.ticket == ticket && isCurrentConnected(generation, callId)) {
        failPendingRtcJoin("加入通话超时")
    }
}
