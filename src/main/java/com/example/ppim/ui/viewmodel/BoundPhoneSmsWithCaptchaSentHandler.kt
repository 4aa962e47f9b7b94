/*
 * Handles a successful captcha-backed SMS send to the bound phone: sets the phone-binding
 * countdown to 60 and clears loading, calls startPhoneCountdown, then passes the response phone to
 * onSuccess.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SendToBoundResponse

internal class BoundPhoneSmsWithCaptchaSentHandler(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit
) {
    suspend operator fun invoke(response: SendToBoundResponse) {
        viewModel._phoneBindState.value = viewModel._phoneBindState.value.copy(
            countdown = 60,
            isLoading = false,
        )
        viewModel.startPhoneCountdown()
        onSuccess(response.phone)
    }
}
