package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.util.collectResource
import com.example.ppim.util.collectResourceWithCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {
    private val _loginUiState = MutableStateFlow(LoginUiState())
    private val _registerUiState = MutableStateFlow(RegisterUiState())
    private val _forgotPasswordUiState = MutableStateFlow(ForgotPasswordUiState())
    private var registerCountdownJob: Job? = null
    private var registerCaptchaJob: Job? = null
    private var registerSmsJob: Job? = null
    private var forgotCaptchaJob: Job? = null
    /**
     * Incremented by every path that resets, abandons or cancels a registration session.
     */
    private var registrationGeneration = 0L

    /**
     * Dismiss the current registration error without changing the registration step.
     */
    fun clearRegisterError() {
        _registerUiState.value = _registerUiState.value.copy(error = null)
    }

    /**
     * Clear the login-required signal once it has been handled.
     */
    fun consumeRegisterLoginRequired() {
        _registerUiState.value = _registerUiState.value.copy(requiresLogin = false)
    }

    /**
     * Apply the shared input policy to login credentials at the submit boundary.
     */
    private fun normalizeLoginInputForSubmission(): LoginUiState {
        val normalizedState = _loginUiState.value.withNormalizedAuthInput()
        // The normalized values are written back so the screen shows exactly what gets submitted.
        _loginUiState.value = normalizedState
        return normalizedState
    }

    /**
     * Apply the shared input policy to registration credentials at the submit boundary.
     */
    private fun normalizeRegisterInputForSubmission(): RegisterUiState {
        val normalizedState = _registerUiState.value.withNormalizedAuthInput()
        _registerUiState.value = normalizedState
        return normalizedState
    }

    /**
     * Move an invalid registration session back to the first step.
     */
    private fun resetExpiredRegistration(message: String) {
        registrationGeneration += 1
        registerCountdownJob?.cancel()
        registerSmsJob?.cancel()
        registerCaptchaJob?.cancel()
        // Unlike resetRegisterState, this keeps non-session fields and shows an error. A blank
        // server message falls back to a default text.
        _registerUiState.value = _registerUiState.value.clearedStartedRegistration().copy(
            error = message.ifBlank { "注册会话已失效，请重新注册" }
        )
    }

    /**
     * Clear registration errors and return to the registration start screen.
     */
    fun resetRegisterState() {
        registrationGeneration += 1
        registerCountdownJob?.cancel()
        registerSmsJob?.cancel()
        registerCaptchaJob?.cancel()
        // This is a full reset to defaults, including the phone number and any error.
        _registerUiState.value = RegisterUiState()
    }

    /**
     * Cancel any pending registration session before continuing to another screen.
     */
    fun leaveRegistration(onSuccess: () -> Unit) {
        val current = _registerUiState.value
        registrationGeneration += 1
        // The SMS job is cancelled on every path. The countdown and captcha jobs stop only once
        // the session is known to be gone.
        registerSmsJob?.cancel()
        // Without a server token there is nothing to cancel remotely, so local state is cleared
        // and onSuccess runs at once, before this function returns.
        if (current.registerToken.isBlank()) {
            registerCountdownJob?.cancel()
            registerCaptchaJob?.cancel()
            _registerUiState.value = current.clearedStartedRegistration()
            onSuccess()
            return
        }
        viewModelScope.launch {
            authRepository.cancelRegister(current.registerToken)
                .collectResourceWithCode(
                    onLoading = { _registerUiState.value = _registerUiState.value.copy(isLoading = true) },
                    onSuccess = {
                        registerCountdownJob?.cancel()
                        registerCaptchaJob?.cancel()
                        _registerUiState.value = _registerUiState.value.copy(
                            isLoading = false,
                            registerToken = "",
                            smsRequestId = "",
                            error = null
                        )
                        onSuccess()
                    },
                    onError = { message, code ->
                        if (isExpiredRegistrationSession(code)) {
                            registerCountdownJob?.cancel()
                            registerCaptchaJob?.cancel()
                            _registerUiState.value = _registerUiState.value.clearedStartedRegistration()
                            onSuccess()
                        } else {
                            // On any other failure onSuccess is not called and the token is kept,
                            // so the user stays on the page and can try leaving again.
                            _registerUiState.value = _registerUiState.value.copy(isLoading = false, error = message)
                        }
                    }
                )
        }
    }

    /**
     * Revert to the previous registration step, cancelling the session when needed.
     */
    fun goBackStep() {
        val current = _registerUiState.value
        when (current.step) {
            1 -> {
                // If no session was started, step 1 goes back to step 0 locally and keeps the
                // entered fields, such as the phone number.
                if (current.registerToken.isBlank()) {
                    registrationGeneration += 1
                    registerCountdownJob?.cancel()
                    registerSmsJob?.cancel()
                    registerCaptchaJob?.cancel()
                    _registerUiState.value = current.copy(
                        step = 0,
                        subStep = 1,
                        smsError = null,
                        smsHint = null,
                        isCountingDown = false,
                        countdown = 0,
                        error = null
                    )
                    return
                }
                cancelRegistrationAndReturn(0)
            }
            2 -> cancelRegistrationAndReturn(1)
            3 -> {
                // With captcha enabled, going back from step 3 keeps the server session and
                // returns to the captcha step with a fresh image. Without captcha, the session is
                // cancelled.
                if (current.captchaEnabled) {
                    _registerUiState.value = current.copy(step = 2)
                    loadRegisterCaptcha()
                } else {
                    cancelRegistrationAndReturn(1)
                }
            }
            else -> Unit
        }
    }

    /**
     * Cancel the active registration session and move to the requested step.
     */
    private fun cancelRegistrationAndReturn(targetStep: Int) {
        val current = _registerUiState.value
        registrationGeneration += 1
        registerSmsJob?.cancel()
        registerCaptchaJob?.cancel()
        if (current.registerToken.isBlank()) {
            _registerUiState.value = current.clearedRegisterSession(targetStep)
            return
        }
        viewModelScope.launch {
            authRepository.cancelRegister(current.registerToken)
                .collectResourceWithCode(
                    onLoading = { _registerUiState.value = _registerUiState.value.copy(isLoading = true) },
                    onSuccess = { _registerUiState.value = _registerUiState.value.clearedRegisterSession(targetStep) },
                    onError = { message, code ->
                        if (isExpiredRegistrationSession(code)) {
                            _registerUiState.value = _registerUiState.value.clearedRegisterSession(targetStep)
                        } else {
                            _registerUiState.value = _registerUiState.value.copy(isLoading = false, error = message)
                        }
                    }
                )
        }
    }

    /**
     * Drop server registration session identifiers without leaving completed form fields stale.
     */
    private fun RegisterUiState.clearedStartedRegistration(): RegisterUiState =
        clearedRegisterSession(targetStep = 0).copy(
            phoneNumber = ""
        )

    /**
     * Remove registration session values while preserving the completed phone step.
     */
    private fun RegisterUiState.clearedRegisterSession(targetStep: Int): RegisterUiState = copy(
        step = targetStep,
        subStep = 1,
        captchaEnabled = false,
        smsCodeSent = false,
        phoneError = null,
        captchaError = null,
        passwordError = null,
        registerToken = "",
        smsError = null,
        smsHint = null,
        isCountingDown = false,
        smsRequestId = "",
        captchaToken = "",
        imageCaptchaBase64 = "",
        countdown = 0,
        captcha = "",
        verificationCode = "",
        newPassword = "",
        confirmPassword = "",
        nickname = "",
        agreed = false,
        passwordVisible = false,
        resetToken = "",
        captchaLoading = false,
        smsLoading = false,
        isLoading = false,
        registered = false,
        error = null,
        registerSuccess = false,
        requiresLogin = false
    )

    /**
     * Update forgot-password fields and clear the current error.
     */
    fun updateForgotPasswordField(
        phone: String? = null,
        captchaCode: String? = null,
        smsCode: String? = null,
        newPassword: String? = null
    ) {
        // A null argument keeps the current value, so a field can be emptied only by passing "".
        // Every update clears the error.
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
            phone = phone ?: _forgotPasswordUiState.value.phone,
            captchaCode = captchaCode ?: _forgotPasswordUiState.value.captchaCode,
            smsCode = smsCode ?: _forgotPasswordUiState.value.smsCode,
            newPassword = newPassword ?: _forgotPasswordUiState.value.newPassword,
            error = null
        )
    }

    fun showForgotPasswordCaptchaDialog() {
        // The old token, image and code are cleared before loading, so a stale captcha is never
        // shown or submitted with the new one.
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
            showCaptchaDialog = true,
            captchaToken = "",
            imageCaptchaBase64 = "",
            captchaCode = ""
        )
        loadForgotPasswordCaptcha()
    }

    fun hideForgotPasswordCaptchaDialog() {
        // Cancelling here stops a late captcha response from writing into a closed dialog.
        forgotCaptchaJob?.cancel()
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
            showCaptchaDialog = false
        )
    }

    fun updateForgotPasswordCaptchaCode(code: String) {
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(captchaCode = code)
    }

    fun loadForgotPasswordCaptcha() {
        // Only the latest load may write state. Any earlier request is cancelled first.
        forgotCaptchaJob?.cancel()
        forgotCaptchaJob = viewModelScope.launch {
            // A captcha needs a phone number, so without one the dialog closes and an error is
            // shown instead of making a request.
            if (_forgotPasswordUiState.value.phone.isBlank()) {
                _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                    showCaptchaDialog = false,
                    error = "请输入手机号"
                )
                return@launch
            }
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { image ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                        captchaToken = image.captchaToken,
                        imageCaptchaBase64 = image.imageBase64
                    )
                },
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(error = message)
                }
            )
        }
    }

}
