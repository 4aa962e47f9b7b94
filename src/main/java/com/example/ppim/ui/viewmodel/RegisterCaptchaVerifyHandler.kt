/*
 * Ends the register loading state, then moves past the captcha step.
 */
package com.example.ppim.ui.viewmodel

private fun AuthViewModel.handleRegisterCaptchaVerified() {
    _registerUiState.value = _registerUiState.value.copy(
        isLoading = false
    )
    advanceAfterRegisterCaptcha()
}
