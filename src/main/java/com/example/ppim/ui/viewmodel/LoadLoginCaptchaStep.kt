/*
 * Puts a newly fetched image captcha into the login state, with key and image from the response
 * and the entered code blanked for the new image.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/** Login captcha initialization helper. */
internal class LoadLoginCaptchaStep(
    private val model: AuthViewModel,
) {
    fun run(response: ImageCaptchaResponse) {
        model._loginUiState.value =
            model._loginUiState.value.copy(
                captchaKey = response.captcha_key,
                captchaImage = response.image,
                captchaCode = "",
            )
    }
}
