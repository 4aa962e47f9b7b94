/*
 * Immutable state for a verification screen combining an SMS code with countdown, a chosen
 * question's answer, an image captcha dialog, loading flags and an error message.
 */
package com.example.ppim.ui.viewmodel

/**
 * Defaults give the starting screen: no SMS sent, no question selected (null index), captcha
 * hidden, device trust on and no error.
 */
data class ChallengeVerifyUiState(
    val smsCode: String = "",
    val smsSent: Boolean = false,
    val countdown: Int = 0,
    val selectedQuestionIndex: Int? = null,
    val answer: String = "",
    val showCaptchaDialog: Boolean = false,
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    val trustDevice: Boolean = true,
    val isLoading: Boolean = false,
    val isSendingSms: Boolean = false,
    val error: String? = null
)
