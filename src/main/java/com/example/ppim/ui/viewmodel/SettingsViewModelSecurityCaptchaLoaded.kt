package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/**
 * Only the captcha fields change, and the rest of the verify state is kept.
 */
private fun SettingsViewModel.onSecurityCaptchaLoaded(response: ImageCaptchaResponse) {
    // A new captcha image invalidates whatever the user typed for the old one
    _securityVerifyState.value = _securityVerifyState.value.copy(
        captchaKey = response.captcha_key,
        captchaImage = response.image,
        captchaCode = ""
    )
}
