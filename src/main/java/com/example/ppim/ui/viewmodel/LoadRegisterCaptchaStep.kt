/*
 * Writes a newly fetched image captcha into the register state, copying key and image and
 * resetting the typed code so it matches the new image.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.ImageCaptchaResponse

/** Register captcha initialization helper. */
internal class LoadRegisterCaptchaStep(
    private val model: AuthViewModel,
) {
    fun run(response: ImageCaptchaResponse) {
        model._registerUiState.value =
            model._registerUiState.value.copy(
                captchaKey = response.captcha_key,
                captchaImage = response.image,
                captchaCode = "",
            )
    }
}
