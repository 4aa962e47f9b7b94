/*
 * Presents an account stream as a Boolean stream, and each collect subscribes to the source anew,
 * mapping every emission through DynamicPostEnabledCollector.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DynamicPostEnabledFlow(
    private val source: Flow<AccountInfo?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DynamicPostEnabledCollector(collector))
    }
}
