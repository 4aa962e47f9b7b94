package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/**
 * Collects the result of loadTeenModeCaptcha() and updates the teen mode state.
 */
internal class TeenModeCaptchaLoaded(
    private val viewModel: SettingsViewModel
) {
    suspend operator fun invoke(response: ImageCaptchaResponse) {
        // The key and image are replaced together, and the typed code is cleared so an answer to
        // the previous image is not resent.
        viewModel._teenModeState.value = viewModel._teenModeState.value.copy(
            captchaKey = response.captcha_key,
            captchaImage = response.image,
            captchaCode = ""
        )
    }
}
