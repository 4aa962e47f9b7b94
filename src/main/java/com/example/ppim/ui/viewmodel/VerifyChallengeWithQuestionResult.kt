/*
 * Handles the server's answer to a question-based challenge verification. It always clears
 * isLoading first. When isSuccess is false it sets an error message and stops. When isSuccess is
 * true it passes the response to the repository, logs the success and calls onSuccess.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.util.L

class VerifyChallengeWithQuestionResult(private val viewModel: AuthViewModel, private val onSuccess: () -> Unit) : suspend (LoginResponse) -> Unit {
    override suspend fun invoke(response: LoginResponse) {
        // Runs on both paths, so a failed verification never leaves the loading flag set.
        viewModel._challengeVerifyUiState.value = viewModel._challengeVerifyUiState.value.copy(isLoading = false)
        if (!response.isSuccess) {
            // onSuccess is not called on this path, and the error is written into a copy of the
            // state that already has isLoading cleared.
            viewModel._challengeVerifyUiState.value = viewModel._challengeVerifyUiState.value.copy(error = "验证未完成，请重试")
        } else {
            // The repository handles the response before onSuccess runs, so the callback starts
            // only after handleChallengeLoginSuccess returns.
            viewModel.authRepository.handleChallengeLoginSuccess(response)
            L.d("AUTH_VM: Challenge verify (question) success")
            onSuccess()
        }
    }
}
