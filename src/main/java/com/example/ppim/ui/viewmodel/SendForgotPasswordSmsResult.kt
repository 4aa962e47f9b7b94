/*
 * Handles a successful forgot-password SMS send and ignores the response body. In one state write
 * it sets step to 2, clears both loading flags and sets countdown to 60, then starts a countdown
 * kept in forgotCountdownJob.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SmsSendResponse

class SendForgotPasswordSmsResult(private val viewModel: AuthViewModel) : suspend (SmsSendResponse) -> Unit {
    override suspend fun invoke(response: SmsSendResponse) {
        viewModel._forgotPasswordUiState.value = viewModel._forgotPasswordUiState.value.copy(step = 2, isSendingSms = false, countdown = 60, isLoading = false)
        // Each tick rewrites only countdown in a fresh copy of the current state, so the step and
        // flags set above stay as they are.
        viewModel.startCountdown(forgotCountdownJobRef(viewModel)) { viewModel._forgotPasswordUiState.value = viewModel._forgotPasswordUiState.value.copy(countdown = it) }
    }
}
