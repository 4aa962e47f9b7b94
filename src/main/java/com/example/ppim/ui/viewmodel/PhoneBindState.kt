/*
 * Immutable snapshot of a multi-step phone bind or change flow: step number starting at 1, captcha
 * and SMS inputs, new number, token, countdown, progress flags and error.
 */
package com.example.ppim.ui.viewmodel

data class PhoneBindState(
    val step: Int = 1,
    val phone: String = "",
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    val smsCode: String = "",
    val newPhone: String = "",
    val changeToken: String = "",
    val countdown: Int = 0,
    val isLoading: Boolean = false,
    val isSendingSms: Boolean = false,
    val error: String? = null
)
