/*
 * Holds the whole state of a multi-step registration screen as one immutable value: account
 * fields, phone and SMS code, image captcha, real-name data, per-field errors and progress flags.
 * Every property has a default, so a no-argument instance serves as the starting state, and the
 * data class copy function yields each changed state.
 */
package com.example.ppim.ui.viewmodel

/**
 * Each nullable error field uses null for no error; step starts at 0 with maxStep 1, and countdown
 * starts at 0.
 */
data class RegisterUiState(
    val step: Int = 0,
    val maxStep: Int = 1,
    val publicConfigReady: Boolean = false,
    val captchaEnabled: Boolean = false,
    val username: String = "",
    val nickname: String = "",
    val password: String = "",
    val usernameError: String? = null,
    val nicknameError: String? = null,
    val passwordError: String? = null,
    val phone: String = "",
    val authCode: String = "",
    val phoneError: String? = null,
    val authCodeError: String? = null,
    val showCaptchaDialog: Boolean = false,
    val smsCaptchaKey: String = "",
    val smsCaptchaImage: String = "",
    val smsCaptchaCode: String = "",
    val countdown: Int = 0,
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    val realName: String = "",
    val idCard: String = "",
    val realNameVerified: Boolean = false,
    val realNameConsentAccepted: Boolean = false,
    val registerToken: String = "",
    val completionPending: Boolean = false,
    val requireRealName: Boolean = false,
    val isLoading: Boolean = false,
    val isSendingSms: Boolean = false,
    val error: String? = null,
    val isCompleted: Boolean = false,
    val loginRequired: Boolean = false,
)
