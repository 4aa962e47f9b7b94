/*
 * Collects the result of a captcha-backed SMS send to a new phone number and updates the
 * phone-binding state. Success sets the countdown to 60, clears loading, starts the countdown and
 * passes the server message to onSuccess. Loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SmsSendResponse
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

internal class NewPhoneSmsWithCaptchaFlowCollector(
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
                // Unlike NewPhoneSmsFlowCollector, a failure here only clears loading and stores
                // the error; it does not reload the captcha.
                viewModel._phoneBindState.value = viewModel._phoneBindState.value.copy(
                    isLoading = false,
                    error = value.message!!
                )
            }
            is Resource.Loading -> {}
        }
    }
}
