/*
 * Retries an incomplete cold start while the coroutine is active, the given owner still matches
 * and the repository still reports a cold start is needed. Each pass waits, skips the attempt when
 * offline, otherwise resumes the socket and reruns full initialization, with
 * nextColdStartRetryDelay setting the next wait.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.util.L
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainViewModel.runColdStartRecovery(
    initialDelayMs: Long,
    recoveryOwner: AccountEpochSnapshot,
    trigger: String
) {
    var delayMs = initialDelayMs
    try {
        while (currentCoroutineContext().isActive &&
            isSameRecoveryOwner(recoveryOwner) &&
            chatRepository.needsColdStart()
        ) {
            if (delayMs > 0) delay(delayMs)
            // Checked again after the wait, because ownership or cold-start state can change
            // during the delay.
            if (!isSameRecoveryOwner(recoveryOwner) || !chatRepository.needsColdStart()) return
            if (!networkMonitor.isNetworkAvailable.value) {
                // Offline passes still advance the delay, without attempting initialization.
                delayMs = nextColdStartRetryDelay(delayMs)
                continue
            }
            L.d("APP: Retrying incomplete cold start ($trigger)")
            wsManager.resumeForColdStart()
            chatRepository.fullInitialization(recoveryOwner)
            delayMs = nextColdStartRetryDelay(delayMs)
        }
    } finally {
        // Release the recovery slot only if no newer recovery has taken it over
        if (coldStartRecoveryOwner == recoveryOwner) {
            coldStartRecoveryJob = null
            coldStartRecoveryOwner = null
        }
    }
}
