/*
 * Handles a successful login SMS send and ignores the response body. It clears isSendingSms, sets
 * countdown to 60, then starts a countdown kept in loginCountdownJob.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SmsSendResponse

class SendLoginSmsResult(private val viewModel: AuthViewModel) : suspend (SmsSendResponse) -> Unit {
    override suspend fun invoke(response: SmsSendResponse) {
        viewModel._loginUiState.value = viewModel._loginUiState.value.copy(isSendingSms = false, countdown = 60)
        // Each tick copies the current login state and replaces only countdown, so other fields
        // edited during the countdown are kept.
        viewModel.startCountdown(loginCountdownJobRef(viewModel)) { viewModel._loginUiState.value = viewModel._loginUiState.value.copy(countdown = it) }
    }
}
