/*
 * Drives two authentication screens through state flows: a security-challenge step and a
 * reset-password-by-security-question form with its own image-captcha dialog. In the challenge
 * step the user either requests an SMS code after passing an image captcha, or answers a security
 * question. Each public action reads the current state and validates it. It then launches a
 * coroutine in viewModelScope that calls AuthRepository or SecurityRepository, and the
 * collectResource callbacks fold the result back into the state through copy. Challenge actions
 * first run normalizeChallengeInputForSubmission, so the stored state and the request carry the
 * same input. Results reach the screen through the state flows or through an onSuccess callback.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.ChallengeSmsRequest
import com.example.ppim.data.remote.dto.ChallengeVerifyRequest
import com.example.ppim.data.remote.dto.SecurityQuestionAnswerDto
import com.example.ppim.data.remote.dto.SecurityQuestionBrief
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.util.collectResource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    /**
     * Holds the in-flight captcha fetch for the forgot-password dialog so that a new fetch or
     * closing the dialog can cancel it, keeping a late response from overwriting a newer or closed
     * dialog.
     */
    private var forgotByQuestionCaptchaJob: Job? = null
    private val authRepository = AuthRepository(RetrofitClient.api)
    private val securityRepository = SecurityRepository(RetrofitClient.api)
    /**
     * Every update copies the current value, so fields an action does not touch keep their values.
     */
    private val _challengeVerifyUiState = MutableStateFlow(ChallengeVerifyUiState())
    private val _forgotByQuestionState = MutableStateFlow(ForgotByQuestionUiState())
    val forgotByQuestionState: StateFlow<ForgotByQuestionUiState> = _forgotByQuestionState

    /** 发送短信验证码（图形验证码通过后）。 */
    fun sendChallengeSms(challengeId: String) {
        // Validation runs on the normalized state, and that state is written back even when
        // validation fails, so the error shows next to the normalized input.
        val normalizedState = normalizeChallengeInputForSubmission()
        if (normalizedState.captchaKey.isBlank() || normalizedState.captchaCode.isBlank()) {
            _challengeVerifyUiState.value = normalizedState.copy(errorMessage = "请填写验证码")
            return
        }
        viewModelScope.launch {
            // Reads the value again rather than reusing normalizedState, so any update made
            // between validation and launch is kept.
            _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(sendingSms = true)
            // On success, smsSent is set and the error is cleared. On failure, sendingSms is
            // cleared, the message is stored and loadChallengeCaptcha is called, while smsSent
            // keeps its previous value.
            securityRepository.challengeSendSms(
                ChallengeSmsRequest(challengeId, normalizedState.captchaKey, normalizedState.captchaCode)
            ).collectResource(
                onSuccess = {
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(sendingSms = false, smsSent = true, errorMessage = null)
                },
                onError = { msg ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(sendingSms = false, errorMessage = msg)
                    loadChallengeCaptcha()
                }
            )
        }
    }

    /** 短信验证码提交。 */
    fun verifyChallengeWithSms(challengeId: String, onSuccess: () -> Unit) {
        val normalizedState = normalizeChallengeInputForSubmission()
        if (normalizedState.smsCode.isBlank()) {
            _challengeVerifyUiState.value = normalizedState.copy(errorMessage = "请输入验证码")
            return
        }
        viewModelScope.launch {
            // submitting is set before the request and again by onLoading. Success and error both
            // reset it, and the caller's onSuccess runs only after the state shows submitting
            // false.
            _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = true)
            securityRepository.challengeVerify(
                ChallengeVerifyRequest(
                    challengeId = challengeId,
                    method = "sms",
                    code = normalizedState.smsCode,
                    trustDevice = normalizedState.trustDevice
                )
            ).collectResource(
                onLoading = { _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = true) },
                onSuccess = {
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = false)
                    onSuccess()
                },
                onError = { msg ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = false, errorMessage = msg)
                }
            )
        }
    }

    /** 密保问题提交。 */
    fun verifyChallengeWithQuestion(challengeId: String, questions: List<SecurityQuestionBrief>, onSuccess: () -> Unit) {
        val normalizedState = normalizeChallengeInputForSubmission()
        val selectedIndex = normalizedState.selectedQuestionIndex
        // A null selectedQuestionIndex means no question is chosen. An answer that is blank after
        // normalization also stops here, before any request.
        if (selectedIndex == null || normalizedState.answer.isBlank()) {
            _challengeVerifyUiState.value = normalizedState.copy(errorMessage = "请选择问题并输入答案")
            return
        }
        // The index is looked up in the list the caller passes, so that list must be the one the
        // screen showed. The server receives q.sort_order, not the index: for example, index 1
        // pointing at a question with sort_order 3 sends 3.
        val q = questions[selectedIndex]
        viewModelScope.launch {
            _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = true)
            securityRepository.challengeVerify(
                ChallengeVerifyRequest(
                    challengeId = challengeId,
                    method = "security_question",
                    security_question = SecurityQuestionAnswerDto(q.sort_order, normalizedState.answer),
                    trustDevice = normalizedState.trustDevice
                )
            ).collectResource(
                onLoading = { _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = true) },
                onSuccess = {
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = false)
                    onSuccess()
                },
                onError = { msg ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(submitting = false, errorMessage = msg)
                }
            )
        }
    }

    /**
     * Clears only errorMessage and leaves the inputs and flags unchanged.
     */
    fun clearChallengeError() {
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(errorMessage = null)
    }

    /** 清空安全验证页状态。 */
    fun resetChallengeVerifyState() {
        // Replaces the whole state with defaults, dropping the inputs, smsSent and trustDevice.
        _challengeVerifyUiState.value = ChallengeVerifyUiState()
    }

    /**
     * Used by all three challenge actions. It publishes the normalized state and returns that same
     * snapshot, so validation and the request see identical values.
     */
    private fun normalizeChallengeInputForSubmission(): ChallengeVerifyUiState {
        val normalizedState = _challengeVerifyUiState.value.withNormalizedAuthInput()
        _challengeVerifyUiState.value = normalizedState
        return normalizedState
    }

    /** 更新通过密保问题重置密码页面的标量字段。 */
    fun updateForgotByQuestionField(
        username: String? = null,
        answer: String? = null,
        newPassword: String? = null,
        confirmPassword: String? = null,
        selectedQuestionIndex: Int? = null
    ) {
        // A null argument keeps the existing value, so callers pass only the field that changed.
        // As a result, selectedQuestionIndex cannot be set back to null here. Any edit clears
        // errorMessage.
        _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
            username = username ?: _forgotByQuestionState.value.username,
            answer = answer ?: _forgotByQuestionState.value.answer,
            newPassword = newPassword ?: _forgotByQuestionState.value.newPassword,
            confirmPassword = confirmPassword ?: _forgotByQuestionState.value.confirmPassword,
            selectedQuestionIndex = selectedQuestionIndex ?: _forgotByQuestionState.value.selectedQuestionIndex,
            errorMessage = null,
        )
    }

    /** 打开通过密保问题重置密码的图形验证码对话框。 */
    fun showForgotByQuestionCaptchaDialog() {
        // Blanks the old key, image and code before fetching, so the dialog never shows a previous
        // captcha while the new one loads.
        _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
            showCaptchaDialog = true,
            captchaKey = "",
            captchaImage = "",
            captchaCode = ""
        )
        loadForgotByQuestionCaptcha()
    }

    /** 关闭通过密保问题重置密码的图形验证码对话框。 */
    fun hideForgotByQuestionCaptchaDialog() {
        // Cancelling the pending fetch stops its result from filling the dialog after it closes.
        // The key, image and code stay until the next open clears them.
        forgotByQuestionCaptchaJob?.cancel()
        _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
            showCaptchaDialog = false
        )
    }

    /** 更新通过密保问题重置密码流程的图形验证码输入内容。 */
    fun updateForgotByQuestionCaptchaCode(code: String) {
        _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
            captchaCode = code
        )
    }

    /** 拉取通过密保问题重置密码流程使用的新图形验证码。 */
    private fun loadForgotByQuestionCaptcha() {
        // Cancelling and then relaunching means only the latest fetch writes to the state.
        forgotByQuestionCaptchaJob?.cancel()
        forgotByQuestionCaptchaJob = viewModelScope.launch {
            // The username is trimmed only for this check; the stored value keeps its whitespace.
            // If it is blank, the dialog is closed and an error is set instead of fetching.
            val username = _forgotByQuestionState.value.username.trim()
            if (username.isBlank()) {
                _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                    showCaptchaDialog = false,
                    errorMessage = "请输入用户名"
                )
                return@launch
            }
            // Success stores the captcha key and the base64 image. Error sets only errorMessage,
            // leaving the dialog open with blank captcha fields.
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        captchaKey = captcha.captcha_key,
                        captchaImage = captcha.image_base64
                    )
                },
                onError = { message ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        errorMessage = message
                    )
                }
            )
        }
    }

}
