/*
 * Handles each status emitted by the remove-all-trusted-devices flow. On success it empties the
 * view model's trusted device list and passes the message to onSuccess, on error it passes the
 * message to onError, and loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the result of removeAllTrustedDevices() and updates trusted device state.
 */
internal class RemoveAllTrustedDevicesCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                viewModel._trustedDevices.value = emptyList()
                onSuccess(value.message)
            }
            is Resource.Error -> onError(value.message!!)
            is Resource.Loading -> { /* no-op */ }
        }
    }
}
