/*
 * Collects the result of saving security questions into the view model's security-verify state.
 * Both outcomes clear isSubmitting. Success then reloads the security questions and passes the
 * message to onSuccess, while failure passes the error message to onError. Loading emissions leave
 * isSubmitting as it is.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

internal class SecurityQuestionsSetupCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                viewModel._securityVerifyState.value = viewModel._securityVerifyState.value.copy(
                    isSubmitting = false
                )
                // The question list is reloaded only after a successful save.
                viewModel.loadSecurityQuestions()
                onSuccess(value.message)
            }
            is Resource.Error -> {
                viewModel._securityVerifyState.value = viewModel._securityVerifyState.value.copy(
                    isSubmitting = false
                )
                onError(value.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}
