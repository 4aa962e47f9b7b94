/*
 * Handles a password-login response. Loading is always cleared first. A success then runs
 * onSuccess, and a demand for verification is stored as pending challenge data for a later step.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.util.L

internal class PasswordLoginResponded(
    private val model: AuthViewModel,
    private val onSuccess: () -> Unit
) {

    suspend operator fun invoke(response: LoginResponse) {
        model._loginUiState.value = model._loginUiState.value.copy(
            isLoading = false
        )
        // Success is checked before needVerification. A response with neither flag only stops
        // loading.
        when {
            response.isSuccess -> {
                L.d("AUTH_VM: Login success")
                onSuccess()
            }
            response.needVerification -> {
                L.d("AUTH_VM: Login need verification, challenge=${response.challenge_id}")
                model._pendingChallengeData.value = response
            }
        }
    }
}
