/*
 * Applies the result of turning on login protection. Success sets enabled to true on the cached
 * setting, and Error only forwards its message; neither outcome touches _securityVerifyState.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class EnableLoginProtectionCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Loading -> { /* loading state not tracked for enable login protection */ }
            is Resource.Success -> {
                // If no login-protection setting is cached, the safe call keeps _loginProtection
                // null.
                viewModel._loginProtection.value =
                    viewModel._loginProtection.value?.copy(enabled = true)
                onSuccess(value.message)
            }
            is Resource.Error -> {
                onError(value.message!!)
            }
        }
    }
}
