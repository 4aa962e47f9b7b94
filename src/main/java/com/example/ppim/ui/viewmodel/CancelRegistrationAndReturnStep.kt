package com.example.ppim.ui.viewmodel

/**
 * Receiver-scoped helper for AuthViewModel.
 * Clears the registration session and returns to a specific step.
 */
internal class CancelRegistrationAndReturnStep(
    private val model: AuthViewModel,
    private val targetStep: Int,
) {
    fun run() {
        // Passes targetStep along; clearedRegisterSession decides which register fields survive.
        model._registerUiState.value = with(model) { _registerUiState.value.clearedRegisterSession(targetStep) }
    }
}
