/*
 * Updates the phone-binding state from the bind-SMS flow. Success sets the countdown to 60, clears
 * loading, starts the view model's countdown and reports the message, while failure stores the
 * error, clears loading and loads a fresh captcha.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SmsSendResponse
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the result of sendBindPhoneSms() and starts the SMS countdown.
 * On failure a new captcha is loaded.
 */
internal class SendBindPhoneSmsCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit
) : FlowCollector<Resource<SmsSendResponse>> {
    override suspend fun emit(value: Resource<SmsSendResponse>) {
        when (value) {
            is Resource.Success -> {
                // The countdown field already holds 60 when startPhoneCountdown() is called, so
                // the countdown begins from that value.
                viewModel._phoneBindState.value = viewModel._phoneBindState.value.copy(
                    countdown = 60,
                    isLoading = false
                )
                viewModel.startPhoneCountdown()
                onSuccess(value.message)
            }
            is Resource.Error -> {
                viewModel._phoneBindState.value = viewModel._phoneBindState.value.copy(
                    isLoading = false,
                    error = value.message!!
                )
                // A new captcha is loaded after any error, which the captcha-carrying variant of
                // this collector does not do.
                viewModel.loadPhoneCaptcha()
            }
            is Resource.Loading -> { /* no-op */ }
        }
    }
}
