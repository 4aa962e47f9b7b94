/*
 * Records whether a captcha is needed, both in the shared boolean holder the caller reads and in
 * the login state's needCaptcha flag.
 */
package com.example.ppim.ui.viewmodel

import kotlin.jvm.internal.Ref

internal class CaptchaNeededChanged(
    private val captchaNeeded: Ref.BooleanRef,
    private val model: AuthViewModel
) {

    suspend operator fun invoke(result: Boolean) {
        captchaNeeded.element = result
        model._loginUiState.value = model._loginUiState.value.copy(
            needCaptcha = captchaNeeded.element
        )
    }
}
