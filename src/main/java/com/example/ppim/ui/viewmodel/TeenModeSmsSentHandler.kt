/*
 * Handles a successful teen-mode SMS send: marks the code as sent and sets the countdown to 60,
 * leaving error and other fields untouched, then starts the teen-mode countdown and reports the
 * phone.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SendToBoundResponse

internal class TeenModeSmsSentHandler(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit
) {
    suspend operator fun invoke(response: SendToBoundResponse) {
        viewModel._teenModeState.value = viewModel._teenModeState.value.copy(
            smsSent = true,
            countdown = 60
        )
        viewModel.startTeenModeCountdown()
        onSuccess(response.phone)
    }
}
