package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/**
 * Only the captcha fields change, and the rest of the phone-bind state is kept.
 */
private fun SettingsViewModel.onPhoneCaptchaLoaded(response: ImageCaptchaResponse) {
    // A new captcha image invalidates whatever the user typed for the old one
    _phoneBindState.value = _phoneBindState.value.copy(
        captchaKey = response.captcha_key,
        captchaImage = response.image,
        captchaCode = ""
    )
}
