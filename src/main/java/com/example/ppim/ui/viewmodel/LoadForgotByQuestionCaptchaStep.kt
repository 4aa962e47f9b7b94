/*
 * Loads a newly fetched image captcha into the forgot-by-question state, copying key and image
 * from the response and clearing the entered code so the user must solve the new image.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/** Forgot-by-question captcha initialization helper. */
internal class LoadForgotByQuestionCaptchaStep(
    private val model: AuthViewModel,
) {
    fun run(response: ImageCaptchaResponse) {
        model._forgotByQuestionState.value =
            model._forgotByQuestionState.value.copy(
                captchaKey = response.captcha_key,
                captchaImage = response.image,
                captchaCode = "",
            )
    }
}
