/*
 * Collects the result of a real-name verification request. Success is logged, the view model
 * reloads its real-name status, and then the message goes to onSuccess; an error is logged and its
 * message goes to onError.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

internal class RealNameVerifyCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                L.d("SETTINGS: Real name verified")
                // The status reload starts before the caller is notified.
                viewModel.loadRealNameStatus()
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("SETTINGS: Real name verify failed: ${value.message}")
                onError(value.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}
