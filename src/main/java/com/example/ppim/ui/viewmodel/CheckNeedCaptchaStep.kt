/*
 * Records in the login state whether a captcha is required and asks the model to load one only
 * when it is.
 */
package com.example.ppim.ui.viewmodel

/** Receiver-scoped login helper for AuthViewModel state updates. */
internal class CheckNeedCaptchaStep(
    private val model: AuthViewModel,
) {
    fun run(needCaptcha: Boolean) {
        model._loginUiState.value =
            model._loginUiState.value.copy(
                needCaptcha = needCaptcha,
            )
        if (needCaptcha) {
            model.loadLoginCaptcha()
        }
    }
}
