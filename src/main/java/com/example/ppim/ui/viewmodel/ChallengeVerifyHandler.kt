/*
 * Finishes a challenge verification by clearing the loading flag. On failure it stores an error
 * and stops; otherwise it hands the response to the auth repository and then calls onSuccess.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.util.L

internal suspend fun AuthViewModel.handleChallengeVerifyResponse(
    response: LoginResponse,
    onSuccess: () -> Unit
) {
    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
        isLoading = false
    )
    if (!response.isSuccess) {
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
            error = "\u9a8c\u8bc1\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5"
        )
        return
    }
    authRepository.handleChallengeLoginSuccess(response)
    L.d("AUTH_VM: Challenge verify success")
    onSuccess()
}
