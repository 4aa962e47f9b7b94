/*
 * Handles the bind-SMS flow that carries a captcha. Success sets the phone-binding countdown to
 * 60, clears loading, starts the countdown and reports the message, while failure only records the
 * error and clears loading, with no error callback.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SmsSendResponse
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the result of sendBindPhoneSmsWithCaptcha() and starts the SMS countdown.
 */
internal class SendBindPhoneSmsWithCaptchaCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit
) : FlowCollector<Resource<SmsSendResponse>> {
    override suspend fun emit(value: Resource<SmsSendResponse>) {
        when (value) {
            is Resource.Success -> {
                viewModel._phoneBindState.value = viewModel._phoneBindState.value.copy(
                    countdown = 60,
                    isLoading = false
                )
                viewModel.startPhoneCountdown()
                onSuccess(value.message)
            }
            is Resource.Error -> {
                // Unlike SendBindPhoneSmsCollector, no new captcha is loaded here, and the error
                // reaches observers only through _phoneBindState.
                viewModel._phoneBindState.value = viewModel._phoneBindState.value.copy(
                    isLoading = false,
                    error = value.message!!
                )
            }
            is Resource.Loading -> { /* no-op */ }
        }
    }
}
