/*
 * Handles a successful challenge SMS send and ignores the response body. It marks the SMS as sent,
 * clears isSendingSms and sets countdown to 60, then starts a countdown kept in
 * challengeCountdownJob.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ChallengeSmsResponse

class SendChallengeSmsResult(private val viewModel: AuthViewModel) : suspend (ChallengeSmsResponse) -> Unit {
    override suspend fun invoke(response: ChallengeSmsResponse) {
        // Seeds countdown at 60; each tick then rewrites countdown only.
        viewModel._challengeVerifyUiState.value = viewModel._challengeVerifyUiState.value.copy(smsSent = true, countdown = 60, isSendingSms = false)
        // Each tick copies the current state value, so fields changed elsewhere between ticks are
        // kept and only countdown is replaced.
        viewModel.startCountdown(challengeCountdownJobRef(viewModel)) { viewModel._challengeVerifyUiState.value = viewModel._challengeVerifyUiState.value.copy(countdown = it) }
    }
}
