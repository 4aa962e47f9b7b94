/*
 * Puts a new image captcha into the forgot-password state, replacing its key and image and
 * emptying the typed code so it matches the new key.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

internal class ForgotPasswordCaptchaRefreshed(private val model: AuthViewModel) {

    suspend operator fun invoke(result: ImageCaptchaResponse) {
        model._forgotPasswordUiState.value = model._forgotPasswordUiState.value.copy(
            captchaKey = result.captcha_key,
            captchaImage = result.image,
            captchaCode = ""
        )
    }
}
