package com.example.ppim.data.repository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes only false values downstream.
 */
internal class UnreadFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            collector.emit(value)
        }
    }
}
