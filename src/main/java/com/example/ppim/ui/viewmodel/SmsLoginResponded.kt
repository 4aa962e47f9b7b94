/*
 * Ends loading and runs onSuccess for any SMS-login response it receives. Unlike the password
 * handler, it does not inspect the response's fields.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.util.L

internal class SmsLoginResponded(
    private val model: AuthViewModel,
    private val onSuccess: () -> Unit
) {

    suspend operator fun invoke(response: LoginResponse) {
        model._loginUiState.value = model._loginUiState.value.copy(
            isLoading = false
        )
        L.d("AUTH_VM: SMS login success")
        onSuccess()
    }
}
