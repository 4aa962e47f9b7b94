/*
 * Fills the login state's SMS captcha key and image from a loaded captcha and clears
 * smsCaptchaCode, the same update LoginSmsCaptchaRefreshed makes.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

internal class SmsLoginCaptchaLoaded(private val model: AuthViewModel) {

    suspend operator fun invoke(response: ImageCaptchaResponse) {
        model._loginUiState.value = model._loginUiState.value.copy(
            smsCaptchaKey = response.captcha_key,
            smsCaptchaImage = response.image,
            smsCaptchaCode = ""
        )
    }
}
