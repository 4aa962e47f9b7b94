/*
 * Turns each force-offline message into CallViewModel.onForceOffline; the message string itself is
 * never read.
 */
package com.example.ppim.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class ForceOfflineCollector(
    private val viewModel: CallViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.onForceOffline()
    }
}
