/*
 * Holds one immutable snapshot of a verification form's inputs, progress flags, countdown and
 * error message.
 */
package com.example.ppim.ui.viewmodel

/**
 * Defaults describe an untouched form; each change yields a new instance, for example through the
 * data class copy.
 */
data class SecurityVerifyState(
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    val smsCode: String = "",
    val password: String = "",
    val smsSent: Boolean = false,
    val smsSentPhone: String? = null,
    val countdown: Int = 0,
    val isSendingSms: Boolean = false,
    val isSubmitting: Boolean = false,
    val error: String? = null
)
