/*
 * Puts a loaded image captcha into the register state, replacing its key and image and clearing
 * the typed code so it matches the new key.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

internal class SmsRegisterCaptchaLoaded(private val model: AuthViewModel) {

    suspend operator fun invoke(response: ImageCaptchaResponse) {
        model._registerUiState.value = model._registerUiState.value.copy(
            captchaKey = response.captcha_key,
            captchaImage = response.image,
            captchaCode = ""
        )
    }
}
