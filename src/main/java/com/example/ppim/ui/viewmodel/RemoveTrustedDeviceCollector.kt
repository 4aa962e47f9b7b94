/*
 * Handles each status of a single trusted-device removal flow. The removed device is dropped from
 * the view model's list only after success, errors go to onError, and loading emissions are
 * ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the result of removeTrustedDevice() and updates trusted device state.
 */
internal class RemoveTrustedDeviceCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
    private val deviceKey: String
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                // Keeps only entries whose device_key differs from deviceKey, so keys [a, b, a]
                // with deviceKey a leave [b].
                viewModel._trustedDevices.value = viewModel._trustedDevices.value.filter { it.device_key != deviceKey }
                onSuccess(value.message)
            }
            is Resource.Error -> onError(value.message!!)
            is Resource.Loading -> { /* no-op */ }
        }
    }
}
