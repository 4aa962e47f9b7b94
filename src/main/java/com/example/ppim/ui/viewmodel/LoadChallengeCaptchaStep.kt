/*
 * Puts a newly fetched image captcha into the challenge-verify state, taking key and image from
 * the response and blanking any typed code so an earlier answer isn't kept for the new image.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/** Challenge-verify captcha initialization helper. */
internal class LoadChallengeCaptchaStep(
    private val model: AuthViewModel,
) {
    fun run(response: ImageCaptchaResponse) {
        model._challengeVerifyUiState.value =
            model._challengeVerifyUiState.value.copy(
                captchaKey = response.captcha_key,
                captchaImage = response.image,
                captchaCode = "",
            )
    }
}
