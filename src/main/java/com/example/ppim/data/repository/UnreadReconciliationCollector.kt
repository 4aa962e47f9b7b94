package com.example.ppim.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Schedules unread reconciliation for every value that reaches it.
 *
 * nested in observeUnreadReconciliation.
 */
internal class UnreadReconciliationCollector(
    private val repository: ChatRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        repository.scheduleUnreadReconciliation()
    }
}
