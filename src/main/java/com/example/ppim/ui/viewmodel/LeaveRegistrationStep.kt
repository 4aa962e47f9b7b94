/*
 * Stops the registration countdown and captcha jobs, resets the started-registration fields of the
 * register state, then runs the caller's callback.
 */
package com.example.ppim.ui.viewmodel

/** Receiver-scoped helper for AuthViewModel registration state cleanup. */
internal class LeaveRegistrationStep(
    private val model: AuthViewModel,
    private val onSuccess: () -> Unit,
) {
    fun run() {
        // Either job may be null, and then its cancel is skipped.
        model.registerCountdownJob?.cancel()
        model.registerCaptchaJob?.cancel()
        model._registerUiState.value = with(model) { _registerUiState.value.clearedStartedRegistration() }
        onSuccess()
    }
}
