/*
 * Handles the result of deleting security questions. Both outcomes end submitting in
 * _securityVerifyState; only Success clears the cached questions and reloads them before notifying
 * the caller.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class DeleteSecurityQuestionsCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Loading -> { /* loading state not tracked for delete */ }
            is Resource.Success -> {
                viewModel._securityVerifyState.value =
                    viewModel._securityVerifyState.value.copy(isSubmitting = false)
                // The cached questions are set to null before loadSecurityQuestions is called, so
                // the deleted list is not left in state.
                viewModel._securityQuestions.value = null
                viewModel.loadSecurityQuestions()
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
