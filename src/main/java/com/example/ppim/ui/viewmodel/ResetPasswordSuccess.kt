/*
 * Handles a successful password reset by clearing isLoading and setting isCompleted in the
 * forgot-password state, logging the success, then calling onSuccess.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

class ResetPasswordSuccess(private val viewModel: AuthViewModel, private val onSuccess: () -> Unit) : suspend (Unit) -> Unit {
    override suspend fun invoke(result: Unit) {
        viewModel._forgotPasswordUiState.value = viewModel._forgotPasswordUiState.value.copy(isLoading = false, isCompleted = true)
        // Logging and onSuccess both run only after the completed state has been written.
        L.d("AUTH_VM: Password reset success")
        onSuccess()
    }
}
