/*
 * Handles a successful registration SMS send and ignores the response body. It clears isSendingSms
 * and sets countdown to 60, then starts a countdown kept in registerCountdownJob whose ticks
 * update the registration state.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SmsSendResponse

class SendRegisterSmsResult(private val viewModel: AuthViewModel) : suspend (SmsSendResponse) -> Unit {
    override suspend fun invoke(response: SmsSendResponse) {
        // Seeds countdown at 60; each tick then rewrites countdown only.
        viewModel._registerUiState.value = viewModel._registerUiState.value.copy(isSendingSms = false, countdown = 60)
        // The countdown job is reached through registerCountdownJobRef, so this flow uses its own
        // job slot, apart from the login, forgot-password and challenge countdowns.
        viewModel.startCountdown(registerCountdownJobRef(viewModel)) { viewModel._registerUiState.value = viewModel._registerUiState.value.copy(countdown = it) }
    }
}
