/*
 * Mirrors the teen-mode enable flow into the view model. Loading raises _teenModeLoading, and
 * Success or Error lowers it, logs the outcome and calls the matching callback.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class EnableTeenModeCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Boolean>> {
    override suspend fun emit(value: Resource<Boolean>) {
        when (value) {
            is Resource.Loading -> {
                viewModel._teenModeLoading.value = true
            }
            is Resource.Success -> {
                // The stored mode is taken from value.data, so _teenMode reflects the state the
                // flow reported rather than an assumed true.
                viewModel._teenMode.value = value.data
                viewModel._teenModeLoading.value = false
                L.d("SETTINGS: Teen mode enabled")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                viewModel._teenModeLoading.value = false
                L.e("SETTINGS: Teen mode enable failed: ${value.message}")
                onError(value.message!!)
            }
        }
    }
}
