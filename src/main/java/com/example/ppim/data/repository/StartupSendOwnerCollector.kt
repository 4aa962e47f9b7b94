/*
 * Whenever a new owner snapshot arrives, removes under startupSendMutex every queued startup send
 * whose owner differs from the current account snapshot.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class StartupSendOwnerCollector(
    private val repository: ChatRepository
) : FlowCollector<AccountEpochSnapshot> {
    override suspend fun emit(value: AccountEpochSnapshot) {
        repository.startupSendMutex.withLock {
            // The emitted value is ignored and the snapshot is read again inside the lock.
            val current = repository.accountManager.getAccountEpochSnapshot()
            repository.startupSends.entries
                .removeAll { it.value.owner != current }
        }
    }
}
