package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.ui.components.isValidPhoneNumber
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResourceWithCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val _registerUiState = MutableStateFlow(RegisterUiState())
    private var registerCountdownJob: Job? = null
    /**
     * Increased by every accepted verification and by the start-over path in completeRegister. A
     * coroutine whose captured value no longer matches treats itself as superseded.
     */
    private var registrationGeneration: Long = 0

    fun verifyRegistration() {
        // Validation runs on the normalized input, and a failure returns before the generation is
        // bumped, so any request already in flight stays current.
        val current = normalizeRegisterInputForSubmission()
        val phoneError = if (isValidPhoneNumber(current.phone)) null else "请输入正确的手机号"
        val authError = registrationAuthCodeError(current.authCode)
        if (phoneError != null || authError != null) {
            _registerUiState.value = current.copy(
                phoneError = phoneError,
                authCodeError = authError,
                generalError = null
            )
            return
        }

        // Each verification gets a new generation so results of outdated requests can be ignored.
        val generation = ++registrationGeneration
        viewModelScope.launch {
            _registerUiState.value = _registerUiState.value.copy(
                isLoading = true,
                generalError = null
            )
            val result = authRepository.verifyRegister(
                current.username,
                current.nickname,
                current.password,
                current.phone,
                current.authCode
            ).awaitTerminalResource()
            when (result) {
                is Resource.Success -> {
                    val data = result.data ?: return@launch
                    if (generation != registrationGeneration) {
                        // A newer verification superseded this one, so its registration is cancelled.
                        data.register_token?.takeIf { it.isNotBlank() }?.let {
                            authRepository.cancelRegister(it).awaitTerminalResource()
                        }
                        return@launch
                    }
                    // The countdown is stopped only once a current verification succeeds. Failed
                    // or superseded attempts leave it running.
                    registerCountdownJob?.cancel()
                    val requireRealName = data.requirements?.real_name == true
                    val captcha = data.requirements?.captcha == true
                    // The number of steps depends on which extra checks the server requires.
                    val stepCount = when {
                        requireRealName -> 3
                        captcha -> 2
                        else -> 1
                    }
                    val nextState = _registerUiState.value.copy(
                        registerStepCount = stepCount,
                        registrationStarted = true,
                        isLoading = false,
                        registerToken = data.register_token.orEmpty(),
                        requireRealName = requireRealName,
                        captchaEnabled = captcha,
                        captchaCode = "",
                        phoneError = null,
                        authCodeError = null,
                        generalError = null
                    )
                    // Captcha is checked first, so when both checks are required the captcha step
                    // is shown before the real-name step.
                    if (nextState.captchaEnabled) {
                        _registerUiState.value = nextState.copy(
                            registerStep = 2
                        )
                        loadRegisterCaptcha()
                    } else if (nextState.requireRealName) {
                        _registerUiState.value = nextState.copy(
                            registerStep = 3
                        )
                    } else {
                        // This must be published before completeRegister, because that method
                        // reads registerToken from the state flow. Without it, it would see a
                        // blank token and report a system error.
                        _registerUiState.value = nextState
                        completeRegister {}
                    }
                }
                is Resource.Error -> {
                    // Errors from superseded verifications are dropped, so they cannot overwrite
                    // the state of the newer attempt.
                    if (generation == registrationGeneration) {
                        if (isExpiredRegistrationSession(result.code)) {
                            resetExpiredRegistration(result.message.orEmpty())
                        } else {
                            applyRegisterVerificationError(
                                message = result.message.orEmpty(),
                                code = result.code,
                                field = result.data?.field
                            )
                        }
                    }
                }
                is Resource.Loading -> Unit
            }
        }
    }

    private fun applyRegisterVerificationError(
        message: String,
        code: Int?,
        field: String?
    ) {
        val current = _registerUiState.value
        val errorField = registerVerificationErrorField(field, code)
        val target = registerVerificationErrorTarget(errorField, code)
        _registerUiState.value = current.copy(
            registerStep = if (target == RegisterVerificationErrorTarget.BASIC) 0 else 1,
            isLoading = false,
            usernameError = message.takeIf { errorField == "username" },
            nicknameError = message.takeIf { errorField == "nickname" },
            passwordError = message.takeIf { errorField == "password" },
            phoneError = message.takeIf { errorField == "phone" },
            authCodeError = message.takeIf { errorField == "auth_code" },
            generalError = message.takeIf { errorField == null }
        )
    }

    fun registerRealName() {
        val current = normalizeRegisterInputForSubmission()
        // Consent is checked before the name and ID fields, so its message wins when both are
        // missing.
        if (!current.realNameConsentAccepted) {
            _registerUiState.value = current.copy(
                generalError = "请先同意实名认证信息处理"
            )
            return
        }
        if (current.realName.isBlank() || current.idCard.isBlank()) {
            _registerUiState.value = current.copy(
                generalError = "请填写姓名和身份证号"
            )
            return
        }
        viewModelScope.launch {
            _registerUiState.value = _registerUiState.value.copy(
                isLoading = true,
                generalError = null
            )
            // The token comes from the snapshot taken before launch, not from the state as it is
            // when the request runs.
            authRepository.registerRealName(
                current.registerToken,
                current.realName,
                current.idCard
            ).collectResourceWithCode(
                {
                    _registerUiState.value = _registerUiState.value.copy(
                        isLoading = true
                    )
                },
                { completeRegister {} },
                { message, code ->
                    if (isExpiredRegistrationSession(code)) {
                        resetExpiredRegistration(message)
                    } else {
                        _registerUiState.value = _registerUiState.value.copy(
                            isLoading = false,
                            generalError = message
                        )
                    }
                }
            )
        }
    }

    fun completeRegister(onSuccess: () -> Unit) {
        val current = _registerUiState.value
        // A blank token means verification never produced one, so no request is sent.
        if (current.registerToken.isBlank()) {
            _registerUiState.value = current.copy(
                generalError = "系统异常，请稍后重试。"
            )
            return
        }
        // Flags are set synchronously before launching, so a second call sees isCompletingRegister
        // at once.
        _registerUiState.value = current.copy(
            isCompletingRegister = true,
            isLoading = true,
            generalError = null
        )
        viewModelScope.launch {
            // This uses the token captured in current, even if the state changes while the request
            // runs.
            when (val result = authRepository.completeRegister(current.registerToken).awaitTerminalResource()) {
                is Resource.Success -> {
                    _registerUiState.value = _registerUiState.value.copy(
                        isCompletingRegister = false,
                        isLoading = false,
                        registerCompleted = true
                    )
                    L.d("AUTH_VM: Register complete")
                    onSuccess()
                }
                is Resource.Error -> {
                    if (isExpiredRegistrationSession(result.code)) {
                        resetExpiredRegistration(result.message.orEmpty())
                    } else if (result.code == 200013) {
                        // Bumping the generation makes any verification still in flight treat
                        // itself as superseded and cancel its own registration token.
                        registrationGeneration++
                        _registerUiState.value = clearedStartedRegistration(_registerUiState.value).copy(
                            startNewRegister = true
                        )
                    } else {
                        // The lambda lets recovery retry completion with a token it chooses, and
                        // the trailing block stops the countdown.
                        val recovery = recoverCompleteFailure(
                            current.registerToken,
                            result.code,
                            result.message.orEmpty(),
                            { registerToken -> authRepository.completeRegister(registerToken).awaitTerminalResource() }
                        ) {
                            registerCountdownJob?.cancel()
                        }
                        when (recovery) {
                            is CompleteFailureRecovery.ResetToStart -> {
                                _registerUiState.value = clearedStartedRegistration(_registerUiState.value).copy(
                                    generalError = "系统异常，请稍后重试。"
                                )
                            }
                            is CompleteFailureRecovery.RetainRegistration -> {
                                _registerUiState.value = retainRegistrationAfterCompleteFailure(
                                    _registerUiState.value,
                                    recovery.message
                                )
                            }
                        }
                    }
                }
                is Resource.Loading -> Unit
            }
        }
    }

}
