/*
 * Stores a newly fetched image captcha in the forgot-password state, taking key and image from the
 * response and emptying the typed code left from any earlier captcha.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/** Forgot-password captcha initialization helper. */
internal class LoadForgotPasswordCaptchaStep(
    private val model: AuthViewModel,
) {
    fun run(response: ImageCaptchaResponse) {
        model._forgotPasswordUiState.value =
            model._forgotPasswordUiState.value.copy(
                captchaKey = response.captcha_key,
                captchaImage = response.image,
                captchaCode = "",
            )
    }
}
