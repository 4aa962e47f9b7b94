/*
 * Tracks the second phone-change step. Each bind-phone emission sets isLoading in _phoneBindState,
 * and Success or Error is then passed to the matching callback.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.BindPhoneResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class ChangePhoneStep2Collector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<BindPhoneResponse>> {
    override suspend fun emit(value: Resource<BindPhoneResponse>) {
        when (value) {
            is Resource.Loading -> {
                viewModel._phoneBindState.value =
                    viewModel._phoneBindState.value.copy(isLoading = true)
            }
            is Resource.Success -> {
                // Only the loading flag is cleared. The step and the phone stored by step 1 stay
                // as they were, and the response data is not read.
                viewModel._phoneBindState.value =
                    viewModel._phoneBindState.value.copy(isLoading = false)
                L.d("SETTINGS: Change phone step2 success")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                // The error text is written to the state before onError runs. It must be non-null,
                // because it is asserted.
                viewModel._phoneBindState.value =
                    viewModel._phoneBindState.value.copy(isLoading = false, error = value.message!!)
                onError(value.message!!)
            }
        }
    }
}
