/*
 * Reacts to each account-switch event by cancelling stale sync and send-timeout work. Only when a
 * WebSocket observation is recorded for a different user or epoch does it cancel that observation,
 * clear the in-memory cache and drop every reconciled startup owner except the current one.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountSwitchEvent
import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

internal class AccountSwitchCollector(
    private val repository: ChatRepository
) : FlowCollector<AccountSwitchEvent> {
    override suspend fun emit(value: AccountSwitchEvent) {
        val userId = value.userId
        val nextOwner = repository.accountManager.getAccountEpochSnapshot()
        // A null snapshot gives a null epoch, which differs from any recorded non-null epoch and
        // so forces the teardown below.
        val epoch = nextOwner?.epoch
        repository.syncCoordinator.cancelStale()
        repository.messageSendTimeoutCoordinator.cancelStaleExcept(nextOwner)
        if (repository.wsObservationUserId != null &&
            (repository.wsObservationUserId != userId || repository.wsObservationEpoch != epoch)
        ) {
            val oldOwner = repository.wsObservationUserId
            val oldEpoch = repository.wsObservationEpoch
            L.d(
                "CHAT: Account switched to $userId/$epoch — cancelling old wsObservation (oldOwner=$oldOwner/$oldEpoch)"
            )
            repository.wsObservationJob?.cancel()
            repository.clearMemoryCache()
            repository.startupReconciledOwners
                .removeAll { it != repository.accountManager.getAccountEpochSnapshot() }
        }
    }
}
