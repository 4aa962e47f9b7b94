/*
 * Drives the phone-binding UI from a bind-phone flow. Each Resource emission updates the isLoading
 * and error fields of the view model's _phoneBindState, and Success or Error is then forwarded to
 * the matching callback.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.BindPhoneResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class BindPhoneCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<BindPhoneResponse>> {
    override suspend fun emit(value: Resource<BindPhoneResponse>) {
        when (value) {
            is Resource.Loading -> {
                // copy keeps every other field of the current state, including any earlier error,
                // and only raises the loading flag.
                viewModel._phoneBindState.value =
                    viewModel._phoneBindState.value.copy(isLoading = true)
            }
            is Resource.Success -> {
                // The loading flag is lowered before onSuccess runs, so the callback sees a
                // finished state. The response body in value.data is not read.
                viewModel._phoneBindState.value =
                    viewModel._phoneBindState.value.copy(isLoading = false)
                L.d("SETTINGS: Phone bound successfully")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                // An Error keeps its message in the state and passes it on. A null message falls
                // back to a generic text.
                val message = value.message ?: "Unknown error"
                viewModel._phoneBindState.value =
                    viewModel._phoneBindState.value.copy(isLoading = false, error = message)
                onError(message)
            }
        }
    }
}
