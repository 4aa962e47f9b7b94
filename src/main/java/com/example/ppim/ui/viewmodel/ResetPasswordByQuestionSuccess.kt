/*
 * Handles a successful question-based password reset by clearing isLoading and setting isCompleted
 * in the forgot-by-question state, then calling onSuccess.
 */
package com.example.ppim.ui.viewmodel

class ResetPasswordByQuestionSuccess(private val viewModel: AuthViewModel, private val onSuccess: () -> Unit) : suspend (Unit) -> Unit {
    override suspend fun invoke(result: Unit) {
        viewModel._forgotByQuestionState.value = viewModel._forgotByQuestionState.value.copy(isLoading = false, isCompleted = true)
        // The state is written first, so onSuccess runs after the completed state is in place.
        onSuccess()
    }
}
