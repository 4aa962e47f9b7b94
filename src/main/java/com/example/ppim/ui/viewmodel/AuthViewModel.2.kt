package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.push.JPushInitializer
import com.example.ppim.util.collectResource
import com.example.ppim.util.crash.BuglyInitializer
import com.example.ppim.util.firstInputLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository,
    private val jPushInitializer: JPushInitializer,
    private val buglyInitializer: BuglyInitializer
) : ViewModel() {

    private val _loginUiState = MutableStateFlow(LoginUiState())

    private val _registerUiState = MutableStateFlow(RegisterUiState())

    fun sendLoginSms() {
        val state = normalizeLoginInputForSubmission()
        if (!state.phone.isNotBlank() || !state.smsCaptchaKey.isNotBlank() || !state.smsCaptchaCode.isNotBlank()) {
            _loginUiState.value = state.copy(error = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            // This reads the current value rather than the captured state, so fields changed after
            // the tap are not overwritten.
            _loginUiState.value = _loginUiState.value.copy(isSendingSms = true)
            authRepository.sendSmsCaptcha(
                state.phone,
                state.smsCaptchaKey,
                state.smsCaptchaCode,
                "login"
            ).collectResource(
                onSuccess = { _ ->
                    _loginUiState.value = _loginUiState.value.copy(isSendingSms = false, error = null)
                    refreshLoginSmsCaptchaImage()
                },
                onFailure = { msg ->
                    _loginUiState.value = _loginUiState.value.copy(isSendingSms = false, error = msg)
                    refreshLoginSmsCaptchaImage()
                }
            )
        }
    }

    fun loginWithPassword(onSuccess: () -> Unit) {
        val state = normalizeLoginInputForSubmission()
        if (!state.username.isNotBlank() || !state.password.isNotBlank()) {
            _loginUiState.value = state.copy(error = "请填写账号和密码")
            return
        }
        if (state.needCaptcha && state.captchaCode.isBlank()) {
            _loginUiState.value = state.copy(error = "请填写验证码")
            return
        }
        viewModelScope.launch {
            _loginUiState.value = _loginUiState.value.copy(isLoading = true, error = null)
            // A failed server check is stored as needCaptcha = true, so a retry with an empty code
            // stops at the captcha check above.
            if (!state.needCaptcha) {
                // Ask the server first; a failed check is treated as "captcha required".
                var captchaRequired = false
                authRepository.checkNeedCaptcha(state.username).collectResource(
                    onSuccess = { needCaptcha ->
                        captchaRequired = needCaptcha == true
                        _loginUiState.value = _loginUiState.value.copy(isLoading = captchaRequired, error = null)
                    },
                    onFailure = {
                        captchaRequired = true
                        _loginUiState.value = _loginUiState.value.copy(needCaptcha = true)
                    }
                )
                // When a captcha is required, this attempt ends without calling login, so the user
                // can enter the code first.
                if (captchaRequired) {
                    loadLoginCaptcha()
                    _loginUiState.value = _loginUiState.value.copy(isLoading = false)
                    return@launch
                }
            }
            val loginFlow = authRepository.login(
                username = state.username,
                password = state.password,
                captchaKey = state.captchaKey.takeIf { state.needCaptcha },
                captchaCode = state.captchaCode.takeIf { state.needCaptcha }
            )
            loginFlow.collectResource(
                onLoading = { _loginUiState.value = _loginUiState.value.copy(isLoading = true) },
                onSuccess = { onSuccess() },
                onFailure = {
                    _loginUiState.value = _loginUiState.value.copy(isLoading = false, error = it)
                    checkNeedCaptcha(state.username)
                }
            )
        }
    }

    fun loginWithSms(onSuccess: () -> Unit) {
        val state = normalizeLoginInputForSubmission()
        if (!state.phone.isNotBlank() || !state.smsCode.isNotBlank()) {
            _loginUiState.value = state.copy(error = "请填写手机号和验证码")
            return
        }
        viewModelScope.launch {
            _loginUiState.value = _loginUiState.value.copy(isLoading = true, error = null)
            authRepository.loginWithSms(state.phone, state.smsCode).collectResource(
                onLoading = { _loginUiState.value = _loginUiState.value.copy(isLoading = true) },
                onSuccess = { onSuccess() },
                onFailure = { msg ->
                    _loginUiState.value = _loginUiState.value.copy(isLoading = false, error = msg)
                }
            )
        }
    }

    fun clearLoginError() {
        _loginUiState.value = _loginUiState.value.copy(error = null)
    }

    /**
     * The first URL in the pair is the terms document and the second is the privacy document.
     */
    fun agreementUrls(): Pair<String, String> =
        validatedProductLegalDocumentUrl("https://docs.example/terms.html") to
            validatedProductLegalDocumentUrl("https://docs.example/privacy.html")

    /**
     * Both initializers run only after the user accepts the privacy consent.
     */
    fun confirmPrivacyConsent() {
        jPushInitializer.onConsentAccepted()
        buglyInitializer.initializeIfConsented()
    }

    fun submitBasicInfo() {
        val state = normalizeRegisterInputForSubmission()
        // The username is validated first, so a bad username hides any nickname or password
        // errors.
        registrationUsernameError(state.username)?.let { usernameError ->
            _registerUiState.value = state.copy(usernameError = usernameError, error = null)
            return
        }
        if (!state.nickname.isNotBlank() || !state.password.isNotBlank()) {
            _registerUiState.value = state.copy(
                usernameError = null,
                nicknameError = if (!state.nickname.isNotBlank()) "请输入昵称" else null,
                passwordError = if (!state.password.isNotBlank()) "请输入密码" else null,
                error = null
            )
            return
        }
        // The length is measured after normalization: "12345" is rejected and "123456" is
        // accepted.
        if (state.password.length < 6) {
            _registerUiState.value = state.copy(passwordError = "密码至少6位", error = null)
            return
        }
        // Passing all checks moves the flow to step 1 and clears every field error.
        _registerUiState.value = state.copy(
            step = 1,
            maxProgress = 1,
            usernameError = null,
            nicknameError = null,
            passwordError = null,
            error = null
        )
    }

    fun updateRegisterField(
        username: String? = null,
        nickname: String? = null,
        password: String? = null,
        captchaCode: String? = null,
        phone: String? = null,
        authCode: String? = null,
        smsCaptchaCode: String? = null,
        realName: String? = null,
        idCard: String? = null
    ) {
        val cur = _registerUiState.value
        // Account credentials are locked once a register token has been issued.
        val isCredentialEdit = username != null || nickname != null || password != null
        // Once a register token exists, username, nickname and password edits are silently
        // dropped. Contact, code and identity fields stay editable.
        if (cur.registerToken.isNotBlank() && isCredentialEdit) {
            return
        }
        // A null argument keeps the field as it is. Each given value is cut to its first input
        // line. Only the edited fields lose their field error, while the general error is always
        // cleared.
        _registerUiState.value = cur.copy(
            username = username?.firstInputLine() ?: cur.username,
            nickname = nickname?.firstInputLine() ?: cur.nickname,
            password = password?.firstInputLine() ?: cur.password,
            captchaCode = captchaCode?.firstInputLine() ?: cur.captchaCode,
            phone = phone?.firstInputLine() ?: cur.phone,
            authCode = authCode?.firstInputLine() ?: cur.authCode,
            smsCaptchaCode = smsCaptchaCode?.firstInputLine() ?: cur.smsCaptchaCode,
            realName = realName?.firstInputLine() ?: cur.realName,
            idCard = idCard?.firstInputLine() ?: cur.idCard,
            phoneError = if (phone != null) null else cur.phoneError,
            authCodeError = if (authCode != null) null else cur.authCodeError,
            usernameError = if (username != null) null else cur.usernameError,
            nicknameError = if (nickname != null) null else cur.nicknameError,
            passwordError = if (password != null) null else cur.passwordError,
            error = null
        )
    }

    fun updateRealNameConsent(accepted: Boolean) {
        val state = _registerUiState.value
        // Consent is frozen while a request runs, after real-name verification, or while
        // completion is pending.
        if (state.isLoading || state.realNameVerified || state.completionPending) return
        _registerUiState.value = state.copy(agreementAccepted = accepted, error = null)
    }

}
