/*
 * Applies the result of turning off login protection. Both outcomes end submitting in
 * _securityVerifyState, and Success also marks the cached login-protection setting as disabled
 * before calling onSuccess.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class DisableLoginProtectionCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Loading -> { /* loading state not tracked for disable login protection */ }
            is Resource.Success -> {
                viewModel._securityVerifyState.value =
                    viewModel._securityVerifyState.value.copy(isSubmitting = false)
                // The safe call leaves _loginProtection null if nothing is cached. Otherwise only
                // enabled changes: a setting with enabled = true becomes a copy with enabled =
                // false.
                viewModel._loginProtection.value =
                    viewModel._loginProtection.value?.copy(enabled = false)
                onSuccess(value.message)
            }
            is Resource.Error -> {
                viewModel._securityVerifyState.value =
                    viewModel._securityVerifyState.value.copy(isSubmitting = false)
                onError(value.message!!)
            }
        }
    }
}
