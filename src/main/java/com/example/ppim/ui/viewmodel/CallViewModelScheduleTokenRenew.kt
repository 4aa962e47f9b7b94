/*
 * Sleeps until just before the token expires, then requests a refresh if the call is still
 * connected.
 */
package com.example.ppim.ui.viewmodel

import kotlinx.coroutines.delay

private suspend fun CallViewModel.scheduleTokenRenewAfter(expireAt: Long, renewBeforeSec: Int, generation: Long, callId: String) {
    // With expiry 100 s away and renewBeforeSec 10, the lead becomes 30 s and the wait 70 s; the
    // wait is never below 1 s.
    val wait = maxOf(1000L, expireAt - System.currentTimeMillis() - maxOf(30, renewBeforeSec) * 1000L)
    delay(wait)
    if (!isCurrentConnected(generation, callId)) return
    requestTokenRefresh(callId, false)
}
