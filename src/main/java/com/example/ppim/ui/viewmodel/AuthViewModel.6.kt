package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.util.collectResource
import com.example.ppim.util.firstInputLine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel : ViewModel() {
    private val authRepository = AuthRepository()

    private val _forgotPasswordUiState = MutableStateFlow(ForgotPasswordUiState())

    private val _pendingChallengeData = MutableStateFlow<LoginResponse?>(null)
    val pendingChallengeData: StateFlow<LoginResponse?> = _pendingChallengeData.asStateFlow()

    private val _challengeVerifyUiState = MutableStateFlow(ChallengeVerifyUiState())
    val challengeVerifyUiState: StateFlow<ChallengeVerifyUiState> = _challengeVerifyUiState.asStateFlow()

    private var forgotCaptchaJob: Job? = null
    private var challengeCaptchaJob: Job? = null

    fun refreshForgotPasswordCaptchaImage() {
        // Cancelling the earlier request keeps a late response from replacing a newer captcha key
        // and image pair. Without it, the key sent with the SMS request might not match the image
        // the user sees.
        forgotCaptchaJob?.cancel()
        forgotCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                        captchaKey = data.captchaKey,
                        captchaImage = data.captchaImage,
                        captchaCode = ""
                    )
                },
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(errorMessage = message)
                }
            )
        }
    }

    fun sendForgotPasswordSms() {
        // The request uses this snapshot, so edits made after the tap are not sent. If any of
        // phone, key or code is blank, no request starts.
        val state = _forgotPasswordUiState.value
        if (state.phone.isBlank() || state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _forgotPasswordUiState.value = state.copy(errorMessage = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isSmsSending = true)
            authRepository.sendSmsCaptcha(state.phone, state.captchaKey, state.captchaCode, purpose = "reset").collectResource(
                onSuccess = {
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                        isSmsSending = false,
                        showCaptchaDialog = false,
                        errorMessage = null
                    )
                },
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                        isSmsSending = false,
                        errorMessage = message
                    )
                    refreshForgotPasswordCaptchaImage()
                }
            )
        }
    }

    fun resetPassword(onSuccess: () -> Unit) {
        val state = _forgotPasswordUiState.value
        if (state.phone.isBlank() || state.smsCode.isBlank() || state.newPassword.isBlank()) {
            _forgotPasswordUiState.value = state.copy(errorMessage = "请填写完整信息")
            return
        }
        // This counts characters, so "abc123" (6) passes and "abc12" (5) is rejected. The blank
        // check runs first.
        if (state.newPassword.length < 6) {
            _forgotPasswordUiState.value = state.copy(errorMessage = "密码至少6位")
            return
        }
        viewModelScope.launch {
            // Any old error is cleared as soon as the reset starts.
            _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isResetting = true, errorMessage = null)
            authRepository.resetPassword(state.phone, state.smsCode, state.newPassword).collectResource(
                onLoading = { _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isResetting = true) },
                onSuccess = {
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isResetting = false)
                    onSuccess()
                },
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isResetting = false, errorMessage = message)
                }
            )
        }
    }

    fun clearForgotPasswordError() {
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(errorMessage = null)
    }

    fun resetForgotPasswordState() {
        _forgotPasswordUiState.value = ForgotPasswordUiState()
    }

    /**
     * Clearing the pending data after it is handled stops the same challenge being acted on twice.
     */
    fun consumePendingChallengeData() {
        _pendingChallengeData.value = null
    }

    /**
     * A null argument leaves that field unchanged, so a field can't be cleared through here. Any
     * update also clears the error. Text is cut to its first input line.
     */
    fun updateChallengeField(smsCode: String? = null, answer: String? = null, selectedQuestionIndex: Int? = null, trustDevice: Boolean? = null) {
        val state = _challengeVerifyUiState.value
        _challengeVerifyUiState.value = state.copy(
            smsCode = smsCode?.firstInputLine() ?: state.smsCode,
            answer = answer?.firstInputLine() ?: state.answer,
            selectedQuestionIndex = selectedQuestionIndex ?: state.selectedQuestionIndex,
            trustDevice = trustDevice ?: state.trustDevice,
            errorMessage = null
        )
    }

    fun showChallengeCaptchaDialog() {
        // The old key and image are cleared first, so the dialog never pairs a stale image with a
        // new code.
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
            showCaptchaDialog = true,
            captchaCode = "",
            captchaImage = "",
            captchaKey = ""
        )
        loadChallengeCaptcha()
    }

    fun hideChallengeCaptchaDialog() {
        // Cancelling here stops a late response from filling in a dialog that is already hidden.
        challengeCaptchaJob?.cancel()
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
            showCaptchaDialog = false
        )
    }

    fun updateChallengeCaptchaCode(code: String) {
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(captchaCode = code.firstInputLine())
    }

    fun loadChallengeCaptcha() {
        challengeCaptchaJob?.cancel()
        challengeCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
                        captchaKey = data.captchaKey,
                        captchaImage = data.captchaImage,
                        captchaCode = ""
                    )
                },
                onError = { message ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
                        errorMessage = message
                    )
                }
            )
        }
    }

}
