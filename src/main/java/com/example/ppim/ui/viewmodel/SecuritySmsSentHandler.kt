/*
 * Handles a successful SMS send for security verification: marks the code as sent, records the
 * phone, sets the countdown to 60, clears any error, starts the security countdown and reports the
 * phone.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SendToBoundResponse

internal class SecuritySmsSentHandler(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit
) {
    suspend operator fun invoke(response: SendToBoundResponse) {
        viewModel._securityVerifyState.value = viewModel._securityVerifyState.value.copy(
            smsSent = true, smsSentPhone = response.phone,
            countdown = 60, error = null
        )
        viewModel.startSecurityCountdown()
        onSuccess(response.phone)
    }
}
