/*
 * Immutable state holding captcha and SMS code inputs, SMS send progress, a countdown and an
 * optional error message.
 */
package com.example.ppim.ui.viewmodel

data class TeenModeState(
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    val smsCode: String = "",
    val smsSent: Boolean = false,
    val countdown: Int = 0,
    val isSendingSms: Boolean = false,
    val error: String? = null
)
