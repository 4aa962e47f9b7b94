/*
 * Replaces the SMS-login captcha key and image in the login state with a refreshed one and empties
 * the typed SMS captcha code.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

internal class LoginSmsCaptchaRefreshed(private val model: AuthViewModel) {

    suspend operator fun invoke(result: ImageCaptchaResponse) {
        model._loginUiState.value = model._loginUiState.value.copy(
            smsCaptchaKey = result.captcha_key,
            smsCaptchaImage = result.image,
            smsCaptchaCode = ""
        )
    }
}
