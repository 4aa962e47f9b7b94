/*
 * Shows each string collected from a flow as an error toast through PPToastManager.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager
import kotlinx.coroutines.flow.FlowCollector

internal object ChatErrorToastCollector : FlowCollector<String> {
    override suspend fun emit(value: String) {
        PPToastManager.showError(value)
    }
}
