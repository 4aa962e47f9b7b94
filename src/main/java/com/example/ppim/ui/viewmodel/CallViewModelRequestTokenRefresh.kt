/*
 * After ten seconds, requests a token refresh only if the same call generation is still connected.
 */
package com.example.ppim.ui.viewmodel

import kotlinx.coroutines.delay

private suspend fun CallViewModel.requestTokenRefreshAfterDelay(generation: Long, callId: String) {
    delay(10_000)
    if (!isCurrentConnected(generation, callId)) return
    requestTokenRefresh(callId, true)
}
