package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.collectResource
import com.example.ppim.util.crash.BuglyInitializer
import com.example.ppim.util.firstInputLine
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Each screen has its own state flow. Every update replaces the whole state with copy(), so fields
 * not named in a copy keep their values.
 */
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val securityRepository: SecurityRepository,
    private val privacyConsentManager: PrivacyConsentManager,
    private val jPushInitializer: JPushInitializer,
    private val buglyInitializer: BuglyInitializer
) : ViewModel() {

    private var challengeCaptchaJob: Job? = null
    private var challengeCountdownJob: Job? = null
    private var forgotByQuestionCaptchaJob: Job? = null
    private var forgotCaptchaJob: Job? = null
    private var forgotCountdownJob: Job? = null
    /**
     * The login captcha and countdown jobs are cancelled before a new one starts or the mode
     * changes, so a late result cannot overwrite newer state.
     */
    private var loginCaptchaJob: Job? = null
    private var loginCountdownJob: Job? = null
    private var registerCaptchaJob: Job? = null
    private var registerCountdownJob: Job? = null
    private var registerSmsJob: Job? = null
    private var registrationGeneration: Long = 0L
    private var resetByQuestionCaptchaJob: Job? = null

    val hasAcceptedPrivacy: StateFlow<Boolean> = privacyConsentManager.hasAccepted

    private val _loginUiState = MutableStateFlow(LoginUiState())
    val loginUiState: StateFlow<LoginUiState> = _loginUiState.asStateFlow()

    private val _registerUiState = MutableStateFlow(RegisterUiState())
    val registerUiState: StateFlow<RegisterUiState> = _registerUiState.asStateFlow()

    private val _forgotPasswordUiState = MutableStateFlow(ForgotPasswordUiState())
    val forgotPasswordUiState: StateFlow<ForgotPasswordUiState> = _forgotPasswordUiState.asStateFlow()

    private val _pendingChallengeData = MutableStateFlow<LoginResponse?>(null)
    val pendingChallengeData: StateFlow<LoginResponse?> = _pendingChallengeData.asStateFlow()

    private val _challengeVerifyUiState = MutableStateFlow(ChallengeVerifyUiState())
    val challengeVerifyUiState: StateFlow<ChallengeVerifyUiState> = _challengeVerifyUiState.asStateFlow()

    private val _forgotByQuestionState = MutableStateFlow(ForgotByQuestionUiState())
    val forgotByQuestionState: StateFlow<ForgotByQuestionUiState> = _forgotByQuestionState.asStateFlow()

    /**
     * A mode switch cancels the SMS countdown and clears the password and all captcha and SMS
     * fields. A captcha key or code from one mode is never carried into the other.
     */
    fun switchLoginMode(mode: LoginMode) {
        loginCountdownJob?.cancel()
        _loginUiState.value = _loginUiState.value.copy(
            mode = mode,
            password = "",
            needCaptcha = false,
            captchaVerifyKey = "",
            captchaImage = "",
            captchaCode = "",
            smsCode = "",
            isSmsCaptchaDialogVisible = false,
            smsCaptchaVerifyKey = "",
            smsCaptchaImage = "",
            smsCaptchaCode = "",
            smsCountdownSeconds = 0,
            error = null
        )
    }

    fun updateLoginField(
        username: String? = null,
        password: String? = null,
        phone: String? = null,
        smsCode: String? = null,
        captchaCode: String? = null
    ) {
        // A null argument leaves that field as it is. Any edit also clears the shown error.
        val current = _loginUiState.value
        _loginUiState.value = current.copy(
            username = username?.firstInputLine() ?: current.username,
            password = password?.firstInputLine() ?: current.password,
            captchaCode = captchaCode?.firstInputLine() ?: current.captchaCode,
            phone = phone?.firstInputLine() ?: current.phone,
            smsCode = smsCode?.firstInputLine() ?: current.smsCode,
            error = null
        )
    }

    fun checkNeedCaptcha(username: String) {
        viewModelScope.launch {
            authRepository.checkNeedCaptcha(username).collectResource(
                onSuccess = { needCaptcha ->
                    _loginUiState.value = _loginUiState.value.copy(needCaptcha = needCaptcha)
                    if (needCaptcha) loadLoginCaptcha()
                },
                onError = {
                    // If the check fails, require the captcha anyway
                    _loginUiState.value = _loginUiState.value.copy(needCaptcha = true)
                    loadLoginCaptcha()
                }
            )
        }
    }

    fun loadLoginCaptcha() {
        viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _loginUiState.value = _loginUiState.value.copy(
                        captchaVerifyKey = captcha.verifyKey,
                        captchaImage = captcha.image
                    )
                },
                onError = { message ->
                    _loginUiState.value = _loginUiState.value.copy(error = message)
                }
            )
        }
    }

    fun showLoginCaptchaDialog() {
        _loginUiState.value = _loginUiState.value.copy(
            isSmsCaptchaDialogVisible = true,
            smsCaptchaVerifyKey = "",
            smsCaptchaImage = "",
            smsCaptchaCode = ""
        )
        // The key, image and code are cleared first, so an old verify key is never sent with a
        // code typed for a new image.
        loadSmsCaptchaForLogin()
    }

    fun hideLoginCaptchaDialog() {
        // Cancelling stops a pending response from filling in the key and image after the dialog
        // is closed.
        loginCaptchaJob?.cancel()
        _loginUiState.value = _loginUiState.value.copy(isSmsCaptchaDialogVisible = false)
    }

    private fun loadSmsCaptchaForLogin() {
        // Only the latest request may write the key and image, so the stored verify key always
        // matches the image on screen.
        loginCaptchaJob?.cancel()
        loginCaptchaJob = viewModelScope.launch {
            // Without a phone number no captcha is fetched. The dialog closes and the error asks
            // for the number.
            if (_loginUiState.value.phone.isBlank()) {
                _loginUiState.value = _loginUiState.value.copy(
                    isSmsCaptchaDialogVisible = false,
                    error = "请输入手机号"
                )
                return@launch
            }
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _loginUiState.value = _loginUiState.value.copy(
                        smsCaptchaVerifyKey = captcha.verifyKey,
                        smsCaptchaImage = captcha.image
                    )
                },
                onError = { message ->
                    _loginUiState.value = _loginUiState.value.copy(error = message)
                }
            )
        }
    }

    fun refreshLoginSmsCaptchaImage() {
        // This shares loginCaptchaJob with the dialog load, so a refresh replaces any request
        // still running. Unlike the dialog load, it does not check the phone number.
        loginCaptchaJob?.cancel()
        loginCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _loginUiState.value = _loginUiState.value.copy(
                        smsCaptchaVerifyKey = captcha.verifyKey,
                        smsCaptchaImage = captcha.image
                    )
                },
                onError = { message ->
                    _loginUiState.value = _loginUiState.value.copy(error = message)
                }
            )
        }
    }

    fun updateSmsCaptchaCode(code: String) {
        // Unlike updateLoginField, this keeps the current error.
        _loginUiState.value = _loginUiState.value.copy(smsCaptchaCode = code.firstInputLine())
    }
}
