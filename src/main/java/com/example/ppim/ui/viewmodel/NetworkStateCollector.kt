/*
 * Reacts to network availability changes for the view model's current owner: a restore after data
 * initialization either retries the cold start or reconnects the socket, and a loss pauses
 * auto-reconnect.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkStateCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val owner = viewModel.viewModelOwner ?: return
        // Emissions are dropped when no owner is set or it is no longer the recovery owner.
        if (!viewModel.isSameRecoveryOwner(owner)) return
        // A restore before data initialization does nothing here.
        if (value && viewModel._isDataInitialized.value) {
            if (viewModel.chatRepository.needsColdStart()) {
                viewModel.retryColdStart("network restored")
            } else {
                L.d("APP: Network restored, triggering reconnection...")
                viewModel.wsManager.reconnectNow()
            }
        } else if (!value) {
            L.d("APP: Network lost, pausing auto-reconnect...")
            viewModel.wsManager.pauseAutoReconnect()
        }
    }
}
