/*
 * Forwards each account update to the wrapped collector as that account's dynamicPostEnabled flag.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountInfo
import kotlinx.coroutines.flow.FlowCollector

class DynamicPostEnabledCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<AccountInfo?> {
    override suspend fun emit(value: AccountInfo?) {
        // With no account (null), true is emitted, so the feature reads as enabled.
        collector.emit(value?.dynamicPostEnabled ?: true)
    }
}
