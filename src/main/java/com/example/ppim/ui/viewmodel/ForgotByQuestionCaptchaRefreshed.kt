/*
 * Puts a new image captcha into the forgot-by-question state, replacing its key and image and
 * emptying captchaCode so an old answer never pairs with the new key.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

internal class ForgotByQuestionCaptchaRefreshed(private val model: AuthViewModel) {

    suspend operator fun invoke(captchaResult: ImageCaptchaResponse) {
        model._forgotByQuestionState.value = model._forgotByQuestionState.value.copy(
            captchaKey = captchaResult.captcha_key,
            captchaImage = captchaResult.image,
            captchaCode = ""
        )
    }
}
