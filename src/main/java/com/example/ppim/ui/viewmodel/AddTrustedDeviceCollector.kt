/*
 * Turns each Resource from the add-trusted-device flow into a callback, passing Success's optional
 * message to onSuccess and Error's message to onError.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class AddTrustedDeviceCollector(
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    /**
     * Loading is ignored, so no view-model state changes during this mutation.
     */
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> onSuccess(value.message)
            is Resource.Error -> onError(value.message!!)
            is Resource.Loading -> { /* loading state not tracked for trusted device mutation */ }
        }
    }
}
