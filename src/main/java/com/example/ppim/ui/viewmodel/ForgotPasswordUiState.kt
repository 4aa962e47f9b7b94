/*
 * Immutable screen state for a phone-based flow: step, phone, captcha fields, SMS code, new
 * password, an integer countdown, separate general and SMS-sending loading flags, and error and
 * completion flags.
 */
package com.example.ppim.ui.viewmodel

data class ForgotPasswordUiState(
    val step: Int = 1,
    val phone: String = "",
    val showCaptchaDialog: Boolean = false,
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    val smsCode: String = "",
    val newPassword: String = "",
    val countdown: Int = 0,
    val isLoading: Boolean = false,
    val isSendingSms: Boolean = false,
    val error: String? = null,
    val isCompleted: Boolean = false
)
