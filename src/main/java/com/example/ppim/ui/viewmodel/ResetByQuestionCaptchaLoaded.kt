/*
 * Loads an image captcha into the reset fields of the forgot-by-question state, kept apart from
 * its first-step captcha fields, and empties the typed reset code.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

internal class ResetByQuestionCaptchaLoaded(private val model: AuthViewModel) {

    suspend operator fun invoke(response: ImageCaptchaResponse) {
        model._forgotByQuestionState.value = model._forgotByQuestionState.value.copy(
            resetCaptchaKey = response.captcha_key,
            resetCaptchaImage = response.image,
            resetCaptchaCode = ""
        )
    }
}
