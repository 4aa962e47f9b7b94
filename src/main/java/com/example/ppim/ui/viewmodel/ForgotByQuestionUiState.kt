/*
 * Immutable state for a multi-step flow, starting at step 1 with every text field empty. It holds
 * a username, a captcha set, a list of security questions with a chosen index, an answer, a
 * password pair, a second captcha set, and loading, error and completion flags.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SecurityQuestionBrief

/**
 * The selected index and error default to null, so null marks "none yet"; because every field is a
 * val, updates go through copy().
 */
data class ForgotByQuestionUiState(
    val step: Int = 1,
    val username: String = "",
    val showCaptchaDialog: Boolean = false,
    val captchaKey: String = "",
    val captchaImage: String = "",
    val captchaCode: String = "",
    val questions: List<SecurityQuestionBrief> = emptyList(),
    val selectedQuestionIndex: Int? = null,
    val answer: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val showResetCaptchaDialog: Boolean = false,
    val resetCaptchaKey: String = "",
    val resetCaptchaImage: String = "",
    val resetCaptchaCode: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isCompleted: Boolean = false
)
