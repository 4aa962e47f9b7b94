/*
 * Drives the login, registration, password-recovery and login-challenge screens, keeping each
 * screen's state in its own MutableStateFlow that the UI reads through a read-only StateFlow.
 * Public methods first validate a snapshot of that state, usually normalized and written back.
 * They then launch a coroutine in viewModelScope that calls AuthRepository or SecurityRepository
 * and copies the success or error result back into the same flow. Image-captcha loads are kept to
 * one per screen by cancelling the stored Job before launching a new one. Registration uses a
 * generation counter and a server-issued register token to discard stale replies and cancel
 * abandoned sessions, moving through steps 0 to 3 (basic info, phone and SMS code, image captcha,
 * real name) as the server's requirements dictate.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.local.PrivacyConsentManager
import com.example.ppim.data.remote.dto.ChallengeSmsRequest
import com.example.ppim.data.remote.dto.ChallengeVerifyRequest
import com.example.ppim.data.remote.dto.ForgotPasswordByQuestionRequest
import com.example.ppim.data.remote.dto.ForgotPasswordQuestionsRequest
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.data.remote.dto.SecurityQuestionAnswerDto
import com.example.ppim.data.remote.dto.SecurityQuestionBrief
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.push.JPushInitializer
import com.example.ppim.ui.components.isValidPhoneNumber
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import com.example.ppim.util.collectResourceWithCode
import com.example.ppim.util.crash.BuglyInitializer
import com.example.ppim.util.firstInputLine
import javax.inject.Inject
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Dependencies arrive by constructor injection. authRepository, several jobs and all the mutable
 * state flows are internal rather than private, so they are visible to other code in the module,
 * such as the handler objects below that are constructed with this@AuthViewModel.
 */
class AuthViewModel @Inject constructor(
    internal val authRepository: AuthRepository,
    private val securityRepository: SecurityRepository,
    private val privacyConsentManager: PrivacyConsentManager,
    private val jPushInitializer: JPushInitializer,
    private val buglyInitializer: BuglyInitializer
) : ViewModel() {

    /**
     * Each captcha Job field holds the one image-captcha request in flight for one screen or
     * dialog. The loaders cancel the stored job before launching a replacement, so a slower
     * earlier reply is not written over a newer captcha key.
     */
    private var challengeCaptchaJob: Job? = null

    /**
     * Countdown jobs run the resend timer. They are internal vars so that startCountdown can
     * cancel and replace them through a property reference, and onCleared cancels all four of
     * them.
     */
    internal var challengeCountdownJob: Job? = null

    private var forgotByQuestionCaptchaJob: Job? = null

    private var forgotCaptchaJob: Job? = null

    internal var forgotCountdownJob: Job? = null

    private var loginCaptchaJob: Job? = null

    internal var loginCountdownJob: Job? = null

    /**
     * registerCaptchaJob is shared by loadRegisterCaptcha (the step-2 image) and
     * loadSmsCaptchaForRegister (the SMS dialog image), so starting either load cancels the other.
     */
    internal var registerCaptchaJob: Job? = null

    internal var registerCountdownJob: Job? = null

    /**
     * Holds the in-flight register SMS send. sendRegisterSms cancels it before starting another,
     * and the reset, leave and back paths cancel it so a late success cannot restart the countdown
     * on a cleared form.
     */
    private var registerSmsJob: Job? = null

    /**
     * Bumped by every path that abandons or resets a registration. verifyRegistration captures the
     * value before its request and compares it afterwards. Example: a verification captures 4,
     * then the user goes back, which makes it 5, so the reply tagged 4 is discarded and its new
     * token is cancelled.
     */
    private var registrationGeneration: Long = 0L

    private var resetByQuestionCaptchaJob: Job? = null

    /**
     * Exposes the consent manager's flow unchanged; no method in this class writes to it.
     */
    val hasAcceptedPrivacy: StateFlow<Boolean> = privacyConsentManager.hasAccepted

    /**
     * Each screen's state lives in an internal MutableStateFlow. It is written either by copying
     * its current value with some fields changed or by replacing it with a fresh default, while
     * the UI observes only the matching asStateFlow view.
     */
    internal val _loginUiState = MutableStateFlow(LoginUiState())

    val loginUiState: StateFlow<LoginUiState> = _loginUiState.asStateFlow()

    internal val _registerUiState = MutableStateFlow(RegisterUiState())

    val registerUiState: StateFlow<RegisterUiState> = _registerUiState.asStateFlow()

    internal val _forgotPasswordUiState = MutableStateFlow(ForgotPasswordUiState())

    val forgotPasswordUiState: StateFlow<ForgotPasswordUiState> = _forgotPasswordUiState.asStateFlow()

    /**
     * Holds a LoginResponse waiting for the challenge screen, and is null when there is none.
     * consumePendingChallengeData sets it back to null once the screen has taken it.
     */
    internal val _pendingChallengeData = MutableStateFlow<LoginResponse?>(null)

    val pendingChallengeData: StateFlow<LoginResponse?> = _pendingChallengeData.asStateFlow()

    /**
     * Shared by the SMS and security-question challenge paths, including the trustDevice choice
     * that is sent with either method.
     */
    internal val _challengeVerifyUiState = MutableStateFlow(ChallengeVerifyUiState())

    val challengeVerifyUiState: StateFlow<ChallengeVerifyUiState> = _challengeVerifyUiState.asStateFlow()

    /**
     * Covers both captcha rounds of the reset by security question. captchaKey and captchaCode
     * guard fetching the questions, and resetCaptchaKey and resetCaptchaCode guard the final
     * password reset.
     */
    internal val _forgotByQuestionState = MutableStateFlow(ForgotByQuestionUiState())

    val forgotByQuestionState: StateFlow<ForgotByQuestionUiState> = _forgotByQuestionState.asStateFlow()

    /**
     * Cancels the login resend timer and wipes the password, both captchas, the SMS code, the
     * countdown and the error, so nothing typed for one mode is submitted by the other. Username
     * and phone are kept across the switch.
     */
    fun switchLoginMode(mode: LoginMode) {
        loginCountdownJob?.cancel()
        _loginUiState.value = _loginUiState.value.copy(
            mode = mode,
            password = "",
            needCaptcha = false,
            captchaKey = "",
            captchaImage = "",
            captchaCode = "",
            smsCode = "",
            showCaptchaDialog = false,
            smsCaptchaKey = "",
            smsCaptchaImage = "",
            smsCaptchaCode = "",
            countdown = 0,
            error = null
        )
    }

    /**
     * Only non-null arguments change their field, each cut to its first input line. Every call
     * clears error, so typing dismisses the last message. Example: updateLoginField(phone =
     * "1234") leaves username, password and both codes as they were.
     */
    fun updateLoginField(
        username: String? = null,
        password: String? = null,
        phone: String? = null,
        smsCode: String? = null,
        captchaCode: String? = null
    ) {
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

    /**
     * Records whether the server wants an image captcha for this username. When it does, an image
     * is fetched right away so the flag and the picture appear together.
     */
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

    /**
     * Fills captchaKey and captchaImage for the password form. No Job is stored here, so when
     * calls overlap, each reply writes and the last one to arrive wins.
     */
    fun loadLoginCaptcha() {
        viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _loginUiState.value = _loginUiState.value.copy(
                        captchaKey = captcha.captcha_key,
                        captchaImage = captcha.image
                    )
                },
                onError = { message ->
                    _loginUiState.value = _loginUiState.value.copy(error = message)
                }
            )
        }
    }

    /**
     * Clears the previous dialog image, key and code before loading, so the dialog never shows or
     * submits a captcha left over from an earlier opening.
     */
    fun showLoginCaptchaDialog() {
        _loginUiState.value = _loginUiState.value.copy(
            showCaptchaDialog = true,
            smsCaptchaKey = "",
            smsCaptchaImage = "",
            smsCaptchaCode = ""
        )
        loadSmsCaptchaForLogin()
    }

    /**
     * Cancels the pending image load as well as hiding the dialog, so a late reply does not refill
     * a closed dialog.
     */
    fun hideLoginCaptchaDialog() {
        loginCaptchaJob?.cancel()
        _loginUiState.value = _loginUiState.value.copy(showCaptchaDialog = false)
    }

    /**
     * The phone check runs inside the launched job. With no phone number, the dialog closes again,
     * the error asks for one and no image is requested.
     */
    private fun loadSmsCaptchaForLogin() {
        loginCaptchaJob?.cancel()
        loginCaptchaJob = viewModelScope.launch {
            if (_loginUiState.value.phone.isBlank()) {
                _loginUiState.value = _loginUiState.value.copy(
                    showCaptchaDialog = false,
                    error = "请输入手机号"
                )
                return@launch
            }
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _loginUiState.value = _loginUiState.value.copy(
                        smsCaptchaKey = captcha.captcha_key,
                        smsCaptchaImage = captcha.image
                    )
                },
                onError = { message ->
                    _loginUiState.value = _loginUiState.value.copy(error = message)
                }
            )
        }
    }

    /**
     * Writes the same dialog fields as loadSmsCaptchaForLogin but without the phone check. It is
     * called after every send attempt, successful or not, so the next attempt starts from a fresh
     * image.
     */
    fun refreshLoginSmsCaptchaImage() {
        loginCaptchaJob?.cancel()
        loginCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _loginUiState.value = _loginUiState.value.copy(
                        smsCaptchaKey = captcha.captcha_key,
                        smsCaptchaImage = captcha.image
                    )
                },
                onError = { message ->
                    _loginUiState.value = _loginUiState.value.copy(error = message)
                }
            )
        }
    }

    /**
     * Keeps only the first input line of the typed code and leaves error untouched.
     */
    fun updateSmsCaptchaCode(code: String) {
        _loginUiState.value = _loginUiState.value.copy(smsCaptchaCode = code.firstInputLine())
    }

    /**
     * Validates the normalized snapshot, which must contain the phone and the dialog's captcha key
     * and code, then sends with scene login. The payload of a success goes to SendLoginSmsResult.
     */
    fun sendLoginSms() {
        val state = normalizeLoginInputForSubmission()
        if (!state.phone.isNotBlank() || !state.smsCaptchaKey.isNotBlank() || !state.smsCaptchaCode.isNotBlank()) {
            _loginUiState.value = state.copy(error = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            // isSendingSms is raised inside the coroutine and lowered in both callbacks, so it
            // stays true for the whole request.
            _loginUiState.value = _loginUiState.value.copy(isSendingSms = true)
            authRepository.sendSmsCaptcha(
                state.phone,
                state.smsCaptchaKey,
                state.smsCaptchaCode,
                "login"
            ).collectResource(
                onSuccess = { payload ->
                    // The accepted captcha's dialog closes, as the reset by SMS closes its own.
                    _loginUiState.value = _loginUiState.value.copy(isSendingSms = false, showCaptchaDialog = false, error = null)
                    SendLoginSmsResult(this@AuthViewModel)(payload)
                    refreshLoginSmsCaptchaImage()
                },
                onError = { msg ->
                    _loginUiState.value = _loginUiState.value.copy(isSendingSms = false, error = msg)
                    refreshLoginSmsCaptchaImage()
                }
            )
        }
    }

    /**
     * Checks run in this order: username and password, then the captcha code if a captcha is
     * already required. When needCaptcha is false, the server is asked first. If it now wants a
     * captcha, no login is sent: an image is loaded and the user must submit again, and that
     * second submission skips the check because needCaptcha is then true.
     */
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
            if (!state.needCaptcha) {
                // Ask the server first; a failed check is treated as "captcha required".
                var captchaRequired = false
                // captchaRequired is set inside these callbacks and read immediately after the
                // collection, so the decision below uses the server's answer.
                authRepository.checkNeedCaptcha(state.username).collectResource(
                    onSuccess = { needCaptcha ->
                        captchaRequired = needCaptcha == true
                        _loginUiState.value = _loginUiState.value.copy(needCaptcha = captchaRequired, isLoading = captchaRequired, error = null)
                    },
                    onError = {
                        captchaRequired = true
                        _loginUiState.value = _loginUiState.value.copy(needCaptcha = true)
                    }
                )
                if (captchaRequired) {
                    loadLoginCaptcha()
                    _loginUiState.value = _loginUiState.value.copy(isLoading = false)
                    return@launch
                }
            }
            // The key and code are sent only when state.needCaptcha is true; otherwise takeIf
            // yields null for both.
            val loginFlow = authRepository.login(
                username = state.username,
                password = state.password,
                captchaKey = state.captchaKey.takeIf { state.needCaptcha },
                captchaCode = state.captchaCode.takeIf { state.needCaptcha }
            )
            // After a failed login, the captcha requirement is checked again, so a captcha the
            // server now demands is shown before the next attempt. A success is passed to
            // PasswordLoginResponded together with the caller's callback.
            loginFlow.collectResource(
                onLoading = { _loginUiState.value = _loginUiState.value.copy(isLoading = true) },
                onSuccess = { PasswordLoginResponded(this@AuthViewModel, onSuccess)(it) },
                onError = {
                    _loginUiState.value = _loginUiState.value.copy(isLoading = false, error = it)
                    checkNeedCaptcha(state.username)
                }
            )
        }
    }

    /**
     * Requires a phone and an SMS code from the normalized snapshot; no captcha is involved. The
     * response goes to SmsLoginResponded, which receives the caller's onSuccess.
     */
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
                onSuccess = { SmsLoginResponded(this@AuthViewModel, onSuccess)(it) },
                onError = { msg ->
                    _loginUiState.value = _loginUiState.value.copy(isLoading = false, error = msg)
                }
            )
        }
    }

    fun clearLoginError() {
        _loginUiState.value = _loginUiState.value.copy(error = null)
    }

    /**
     * Returns the terms document first and the privacy document second, each passed through
     * validatedProductLegalDocumentUrl.
     */
    fun agreementUrls(): Pair<String, String> =
        validatedProductLegalDocumentUrl("https://docs.example/terms.html") to
            validatedProductLegalDocumentUrl("https://docs.example/privacy.html")

    /**
     * Notifies the push initializer that consent was given, then calls the crash-reporting
     * initializer's initializeIfConsented.
     */
    fun confirmPrivacyConsent() {
        jPushInitializer.onConsentAccepted()
        buglyInitializer.initializeIfConsented()
    }

    /**
     * Step 0 checks run in this order: the username rule from registrationUsernameError, then a
     * blank nickname or password (both messages are set together), then the password length.
     * Example: a 5-character password stops at the length check, while a 6-character one moves to
     * step 1 with maxStep 1 until the server reports more steps.
     */
    fun submitBasicInfo() {
        val state = normalizeRegisterInputForSubmission()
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
        if (state.password.length < 6) {
            _registerUiState.value = state.copy(passwordError = "密码至少6位", error = null)
            return
        }
        _registerUiState.value = state.copy(
            step = 1,
            maxStep = 1,
            usernameError = null,
            nicknameError = null,
            passwordError = null,
            error = null
        )
    }

    /**
     * Once a register token exists, any call that passes username, nickname or password is dropped
     * whole. For example, updateRegisterField(password = "x", phone = "1") then changes neither
     * field. Otherwise, each given field takes its first input line and clears only its own error,
     * plus the general error.
     */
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
        if (cur.registerToken.isNotBlank() && isCredentialEdit) {
            return
        }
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

    /**
     * Ignored while a request runs, after verification or while completion is pending, so the
     * consent cannot change during or after submission.
     */
    fun updateRealNameConsent(accepted: Boolean) {
        val state = _registerUiState.value
        if (state.isLoading || state.realNameVerified || state.completionPending) return
        _registerUiState.value = state.copy(realNameConsentAccepted = accepted, error = null)
    }

    /**
     * Loads the step-2 image and clears the typed code, because a code belongs to the image it was
     * read from. Errors keep the previous image.
     */
    fun loadRegisterCaptcha() {
        registerCaptchaJob?.cancel()
        registerCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _registerUiState.value = _registerUiState.value.copy(
                        captchaImage = data.image,
                        captchaKey = data.captcha_key,
                        captchaCode = "",
                        error = null
                    )
                },
                onError = { message ->
                    _registerUiState.value = _registerUiState.value.copy(
                        error = message
                    )
                }
            )
        }
    }

    /**
     * Requires an enabled captcha with a typed code, and publicConfigReady, which a successful
     * verifyRegistration sets. An expired session restarts the registration; any other failure
     * shows the message and loads a new image for the retry.
     */
    fun verifyRegisterCaptcha() {
        val currentState = normalizeRegisterInputForSubmission()
        if (!currentState.captchaEnabled || currentState.captchaCode.isBlank()) {
            _registerUiState.value = currentState.copy(error = "请填写验证码")
            return
        }
        if (!currentState.publicConfigReady) {
            _registerUiState.value = currentState.copy(error = "请先完成基础信息填写")
            return
        }

        viewModelScope.launch {
            _registerUiState.value = _registerUiState.value.copy(isLoading = true, error = null)
            authRepository.verifyRegisterCaptcha(
                currentState.registerToken,
                currentState.captchaKey,
                currentState.captchaCode
            ).collectResourceWithCode(
                onLoading = {
                    _registerUiState.value = _registerUiState.value.copy(
                        isLoading = true
                    )
                },
                onSuccess = {
                    advanceAfterRegisterCaptcha()
                },
                onError = { message, errorCode ->
                    if (isExpiredRegistrationSession(errorCode)) {
                        resetExpiredRegistration(message)
                    } else {
                        _registerUiState.value = _registerUiState.value.copy(
                            isLoading = false,
                            error = message
                        )
                        loadRegisterCaptcha()
                    }
                }
            )
        }
    }

    /**
     * When a real name is required, step 3 follows the captcha; otherwise, the registration
     * completes with no extra callback.
     */
    internal fun advanceAfterRegisterCaptcha() {
        val currentState = _registerUiState.value
        if (currentState.requireRealName) {
            // Move on to the real-name step
            _registerUiState.value = currentState.copy(
                step = 3,
                isLoading = false
            )
            return
        }
        completeRegister { }
    }

    /**
     * Validates the phone before the dialog opens, so no captcha is fetched for a malformed
     * number. The dialog then opens with an empty image, key and code.
     */
    fun showRegisterCaptchaDialog() {
        val currentState = normalizeRegisterInputForSubmission()
        if (!isValidPhoneNumber(currentState.phone)) {
            _registerUiState.value = currentState.copy(
                phoneError = "请输入正确的手机号",
                error = null
            )
            return
        }
        _registerUiState.value = _registerUiState.value.copy(
            showCaptchaDialog = true,
            smsCaptchaImage = "",
            smsCaptchaKey = "",
            smsCaptchaCode = ""
        )
        loadSmsCaptchaForRegister()
    }

    /**
     * Cancelling registerCaptchaJob also stops a step-2 image load if one is running, since both
     * loads share that job.
     */
    fun hideRegisterCaptchaDialog() {
        registerCaptchaJob?.cancel()
        _registerUiState.value = _registerUiState.value.copy(
            showCaptchaDialog = false
        )
    }

    /**
     * Writes only the dialog's key and image, leaving the step-2 captcha fields (captchaKey,
     * captchaImage, captchaCode) alone.
     */
    private fun loadSmsCaptchaForRegister() {
        registerCaptchaJob?.cancel()
        registerCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _registerUiState.value = _registerUiState.value.copy(
                        showCaptchaDialog = true,
                        smsCaptchaImage = data.image,
                        smsCaptchaKey = data.captcha_key
                    )
                },
                onError = { message ->
                    _registerUiState.value = _registerUiState.value.copy(
                        error = message
                    )
                }
            )
        }
    }

    /**
     * Needs the phone and the dialog's captcha key and code. On success, the dialog closes, its
     * code is cleared and startCountdown publishes 60 down to 0 into countdown. On failure, a new
     * dialog image is loaded for the retry.
     */
    fun sendRegisterSms() {
        val currentState = normalizeRegisterInputForSubmission()
        if (currentState.phone.isBlank() || currentState.smsCaptchaKey.isBlank() || currentState.smsCaptchaCode.isBlank()) {
            _registerUiState.value = currentState.copy(error = "请填写完整信息")
            return
        }
        registerSmsJob?.cancel()
        registerSmsJob = viewModelScope.launch {
            _registerUiState.value = _registerUiState.value.copy(isSendingSms = true)
            authRepository.sendSmsCaptcha(
                currentState.phone,
                currentState.smsCaptchaKey,
                currentState.smsCaptchaCode,
                "register"
            ).collectResource(
                onSuccess = { payload ->
                    _registerUiState.value = _registerUiState.value.copy(
                        isSendingSms = false,
                        showCaptchaDialog = false,
                        smsCaptchaCode = "",
                        error = null
                    )
                    startCountdown(::registerCountdownJob) { _registerUiState.value = _registerUiState.value.copy(countdown = it) }
                },
                onError = { message ->
                    _registerUiState.value = _registerUiState.value.copy(
                        isSendingSms = false,
                        error = message
                    )
                    loadSmsCaptchaForRegister()
                }
            )
        }
    }

    /**
     * Checks the phone format and the auth code together so both field errors can show at once,
     * then sends username, nickname, password, phone and code in one request.
     */
    fun verifyRegistration() {
        val current = normalizeRegisterInputForSubmission()
        val phoneError = if (isValidPhoneNumber(current.phone)) null else "请输入正确的手机号"
        val authError = registrationAuthCodeError(current.authCode)
        if (phoneError != null || authError != null) {
            _registerUiState.value = current.copy(
                phoneError = phoneError,
                authCodeError = authError,
                error = null
            )
            return
        }

        // Each verification gets a new generation so results of outdated requests can be ignored.
        val generation = ++registrationGeneration
        viewModelScope.launch {
            _registerUiState.value = _registerUiState.value.copy(
                isLoading = true,
                error = null
            )
            // awaitTerminalResource reduces the flow to one result, which the when below inspects.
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
                    // The resend timer stops once the phone step has been accepted.
                    registerCountdownJob?.cancel()
                    val requireRealName = data.requirements?.real_name == true
                    val captcha = data.requirements?.captcha == true
                    // The number of steps depends on which extra checks the server requires.
                    val stepCount = when {
                        // Example: with real_name and captcha both true, maxStep is 3 and the flow
                        // starts at step 2. With captcha only, maxStep is 2 and step 2. With
                        // real_name only, maxStep is 3 and it jumps to step 3. With neither,
                        // maxStep is 1 and registration completes at once.
                        requireRealName -> 3
                        captcha -> 2
                        else -> 1
                    }
                    // Stores the register token. From now on it locks credential edits in
                    // updateRegisterField and is passed to every later step and to the cancel
                    // calls.
                    val nextState = _registerUiState.value.copy(
                        maxStep = stepCount,
                        publicConfigReady = true,
                        isLoading = false,
                        registerToken = data.register_token.orEmpty(),
                        requireRealName = requireRealName,
                        captchaEnabled = captcha,
                        captchaCode = "",
                        phoneError = null,
                        authCodeError = null,
                        error = null
                    )
                    // When both checks are required, the captcha comes first; step 3 follows later
                    // through advanceAfterRegisterCaptcha.
                    if (nextState.captchaEnabled) {
                        _registerUiState.value = nextState.copy(
                            step = 2
                        )
                        loadRegisterCaptcha()
                    } else if (nextState.requireRealName) {
                        _registerUiState.value = nextState.copy(
                            step = 3
                        )
                    } else {
                        _registerUiState.value = nextState
                        completeRegister {}
                    }
                }
                is Resource.Error -> {
                    // Errors from a superseded request are dropped so they cannot overwrite the
                    // newer request's state.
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

    /**
     * registerVerificationErrorField maps the server field and code to a form field, and the
     * target chooses the step: BASIC sends the user back to step 0, anything else to step 1. The
     * message lands in exactly one field error, or in error when no field matches. Example: field
     * phone sets phoneError and clears the other four field errors.
     */
    private fun applyRegisterVerificationError(
        message: String,
        code: Int?,
        field: String?
    ) {
        val current = _registerUiState.value
        val errorField = registerVerificationErrorField(field, code)
        val target = registerVerificationErrorTarget(errorField, code)
        _registerUiState.value = current.copy(
            step = if (target == RegisterVerificationErrorTarget.BASIC) 0 else 1,
            isLoading = false,
            usernameError = message.takeIf { errorField == "username" },
            nicknameError = message.takeIf { errorField == "nickname" },
            passwordError = message.takeIf { errorField == "password" },
            phoneError = message.takeIf { errorField == "phone" },
            authCodeError = message.takeIf { errorField == "auth_code" },
            error = message.takeIf { errorField == null }
        )
    }

    /**
     * Consent is checked before the fields, so without consent the name and ID are not examined.
     * Success completes the registration with no extra callback; an expired session restarts it.
     */
    fun registerRealName() {
        val current = normalizeRegisterInputForSubmission()
        if (!current.realNameConsentAccepted) {
            _registerUiState.value = current.copy(
                error = "请先同意实名认证信息处理"
            )
            return
        }
        if (current.realName.isBlank() || current.idCard.isBlank()) {
            _registerUiState.value = current.copy(
                error = "请填写姓名和身份证号"
            )
            return
        }
        viewModelScope.launch {
            _registerUiState.value = _registerUiState.value.copy(
                isLoading = true,
                error = null
            )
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
                            error = message
                        )
                    }
                }
            )
        }
    }

    /**
     * A register token is required; without one, a generic error is shown and nothing is sent.
     * isLoading is set before the coroutine starts, so loading shows immediately.
     */
    fun completeRegister(onSuccess: () -> Unit) {
        val current = _registerUiState.value
        if (current.registerToken.isBlank()) {
            _registerUiState.value = current.copy(
                error = "系统异常，请稍后重试。"
            )
            return
        }
        _registerUiState.value = current.copy(
            isLoading = true,
            error = null
        )
        viewModelScope.launch {
            // Works on the token from the snapshot taken on entry, so any recovery acts on the
            // same token that was submitted.
            when (val result = authRepository.completeRegister(current.registerToken).awaitTerminalResource()) {
                is Resource.Success -> {
                    _registerUiState.value = _registerUiState.value.copy(
                        isLoading = false,
                        isCompleted = true
                    )
                    L.d("AUTH_VM: Register complete")
                    onSuccess()
                }
                is Resource.Error -> {
                    if (isExpiredRegistrationSession(result.code)) {
                        resetExpiredRegistration(result.message.orEmpty())
                    } else if (result.code == 200013) {
                        registrationGeneration++
                        _registerUiState.value = _registerUiState.value.clearedStartedRegistration()
                    } else {
                        // The lambda lets recovery cancel the pending registration, and the
                        // trailing block stops the countdown.
                        val recovery = recoverCompleteFailure(
                            current.registerToken,
                            result.code,
                            result.message.orEmpty(),
                            { registerToken -> CompleteRegisterRecovery(this@AuthViewModel).run(registerToken) }
                        ) {
                            registerCountdownJob?.cancel()
                        }
                        // ResetToStart clears the session and the phone and shows a generic error.
                        // RetainRegistration keeps the form and lets
                        // retainRegistrationAfterCompleteFailure apply the recovery message.
                        when (recovery) {
                            is CompleteFailureRecovery.ResetToStart -> {
                                _registerUiState.value = _registerUiState.value.clearedStartedRegistration().copy(
                                    error = "系统异常，请稍后重试。"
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
        _registerUiState.value = _registerUiState.value.copy(loginRequired = false)
    }

    /**
     * Apply the shared input policy to login credentials at the submit boundary.
     */
    private fun normalizeLoginInputForSubmission(): LoginUiState {
        // Writes the normalized state back before returning it, so the fields on screen match
        // exactly what the caller validates and submits.
        val normalizedState = _loginUiState.value.withNormalizedAuthInput()
        _loginUiState.value = normalizedState
        return normalizedState
    }

    /**
     * Apply the shared input policy to registration credentials at the submit boundary.
     */
    private fun normalizeRegisterInputForSubmission(): RegisterUiState {
        // Callers must validate the returned snapshot, which already includes the normalization,
        // rather than reading the flow again.
        val normalizedState = _registerUiState.value.withNormalizedAuthInput()
        _registerUiState.value = normalizedState
        return normalizedState
    }

    /**
     * Move an invalid registration session back to the first step.
     */
    private fun resetExpiredRegistration(message: String) {
        // Bumps the generation and cancels the timer, SMS and captcha jobs before clearing, so no
        // reply already in flight can write into the restarted form. Username, nickname and
        // password survive, and a blank message falls back to the default text.
        registrationGeneration += 1
        registerCountdownJob?.cancel()
        registerSmsJob?.cancel()
        registerCaptchaJob?.cancel()
        _registerUiState.value = _registerUiState.value.clearedStartedRegistration().copy(
            error = message.ifBlank { "注册会话已失效，请重新注册" }
        )
    }

    /**
     * Clear registration errors and return to the registration start screen.
     */
    fun resetRegisterState() {
        // Unlike the expired-session reset, this replaces the whole state with defaults, dropping
        // credentials and consent as well.
        registrationGeneration += 1
        registerCountdownJob?.cancel()
        registerSmsJob?.cancel()
        registerCaptchaJob?.cancel()
        _registerUiState.value = RegisterUiState()
    }

    /**
     * Cancel any pending registration session before continuing to another screen.
     */
    fun leaveRegistration(onSuccess: () -> Unit) {
        // Without a register token, the form is cleared locally and onSuccess runs at once. With
        // one, the server session is cancelled first. onSuccess runs only after that cancel
        // succeeds or reports an expired session; any other error keeps the user here with the
        // message.
        val current = _registerUiState.value
        registrationGeneration += 1
        registerSmsJob?.cancel()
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
        // Step 1 without a token only resets locally and keeps the typed values; with a token, or
        // from step 2, the server session is cancelled. Step 3 returns to the captcha step and
        // keeps the token when a captcha is enabled; otherwise it cancels and goes to step 1. Step
        // 0 does nothing.
        val current = _registerUiState.value
        when (current.step) {
            1 -> {
                if (current.registerToken.isBlank()) {
                    registrationGeneration += 1
                    registerCountdownJob?.cancel()
                    registerSmsJob?.cancel()
                    registerCaptchaJob?.cancel()
                    _registerUiState.value = current.copy(
                        step = 0,
                        countdown = 0,
                        error = null
                    )
                    return
                }
                cancelRegistrationAndReturn(0)
            }
            2 -> cancelRegistrationAndReturn(1)
            3 -> {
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
        // The generation bump comes first, so a verification reply arriving during the cancel is
        // discarded. An expired session counts as cancelled, while other errors leave the token
        // and the step unchanged and show the message.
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
    internal fun RegisterUiState.clearedStartedRegistration(): RegisterUiState =
        clearedRegisterSession(targetStep = 0).copy(
            phone = ""
        )

    /**
     * Remove registration session values while preserving the completed phone step.
     */
    internal fun RegisterUiState.clearedRegisterSession(targetStep: Int): RegisterUiState = copy(
        step = targetStep,
        captchaEnabled = false,
        phoneError = null,
        passwordError = null,
        registerToken = "",
        captchaKey = "",
        captchaImage = "",
        countdown = 0,
        captchaCode = "",
        authCode = "",
        nickname = nickname,
        isLoading = false,
        error = null,
        isCompleted = false,
        loginRequired = false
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
        // Non-null arguments replace their field exactly as given, without first-line reduction,
        // and every call clears error.
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
            phone = phone ?: _forgotPasswordUiState.value.phone,
            captchaCode = captchaCode ?: _forgotPasswordUiState.value.captchaCode,
            smsCode = smsCode ?: _forgotPasswordUiState.value.smsCode,
            newPassword = newPassword ?: _forgotPasswordUiState.value.newPassword,
            error = null
        )
    }

    /**
     * Clears the key, image and code before loading, so the dialog never shows an image from an
     * earlier opening.
     */
    fun showForgotPasswordCaptchaDialog() {
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
            showCaptchaDialog = true,
            captchaKey = "",
            captchaImage = "",
            captchaCode = ""
        )
        loadForgotPasswordCaptcha()
    }

    fun hideForgotPasswordCaptchaDialog() {
        forgotCaptchaJob?.cancel()
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
            showCaptchaDialog = false
        )
    }

    fun updateForgotPasswordCaptchaCode(code: String) {
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(captchaCode = code)
    }

    /**
     * The phone check runs inside the job: a blank phone closes the dialog with an error, and no
     * image is fetched.
     */
    fun loadForgotPasswordCaptcha() {
        forgotCaptchaJob?.cancel()
        forgotCaptchaJob = viewModelScope.launch {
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
                        captchaKey = image.captcha_key,
                        captchaImage = image.image
                    )
                },
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(error = message)
                }
            )
        }
    }

    /**
     * Also clears the typed code, since it was read from the image being replaced. There is no
     * phone check here.
     */
    fun refreshForgotPasswordCaptchaImage() {
        forgotCaptchaJob?.cancel()
        forgotCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                        captchaKey = data.captcha_key,
                        captchaImage = data.image,
                        captchaCode = ""
                    )
                },
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(error = message)
                }
            )
        }
    }

    /**
     * Uses the stored state as it is, with no normalization, and sends with scene reset. Success
     * closes the dialog and hands the payload to SendForgotPasswordSmsResult; failure loads a
     * fresh image and empties the code.
     */
    fun sendForgotPasswordSms() {
        val state = _forgotPasswordUiState.value
        if (state.phone.isBlank() || state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _forgotPasswordUiState.value = state.copy(error = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isSendingSms = true)
            authRepository.sendSmsCaptcha(state.phone, state.captchaKey, state.captchaCode, scene = "reset").collectResource(
                onSuccess = {
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                        isSendingSms = false,
                        showCaptchaDialog = false,
                        error = null
                    )
                    SendForgotPasswordSmsResult(this@AuthViewModel)(it)
                },
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(
                        isSendingSms = false,
                        error = message
                    )
                    refreshForgotPasswordCaptchaImage()
                }
            )
        }
    }

    /**
     * Rejects a blank phone, code or new password first, then a new password under 6 characters;
     * for example, 12345 fails and 123456 passes. Success is handled by a ResetPasswordSuccess
     * built with the caller's callback.
     */
    fun resetPassword(onSuccess: () -> Unit) {
        val state = _forgotPasswordUiState.value
        if (state.phone.isBlank() || state.smsCode.isBlank() || state.newPassword.isBlank()) {
            _forgotPasswordUiState.value = state.copy(error = "请填写完整信息")
            return
        }
        if (state.newPassword.length < 6) {
            _forgotPasswordUiState.value = state.copy(error = "密码至少6位")
            return
        }
        viewModelScope.launch {
            _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isLoading = true, error = null)
            authRepository.resetPassword(state.phone, state.smsCode, state.newPassword).collectResource(
                onLoading = { _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isLoading = true) },
                onSuccess = ResetPasswordSuccess(this@AuthViewModel, onSuccess),
                onError = { message ->
                    _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(isLoading = false, error = message)
                }
            )
        }
    }

    fun clearForgotPasswordError() {
        _forgotPasswordUiState.value = _forgotPasswordUiState.value.copy(error = null)
    }

    /**
     * Returns the screen to its default state, dropping the phone, codes and password.
     */
    fun resetForgotPasswordState() {
        _forgotPasswordUiState.value = ForgotPasswordUiState()
    }

    fun consumePendingChallengeData() {
        _pendingChallengeData.value = null
    }

    /**
     * Text inputs are cut to their first line. The index and trustDevice change only when passed,
     * so passing null cannot clear a chosen question.
     */
    fun updateChallengeField(smsCode: String? = null, answer: String? = null, selectedQuestionIndex: Int? = null, trustDevice: Boolean? = null) {
        val state = _challengeVerifyUiState.value
        _challengeVerifyUiState.value = state.copy(
            smsCode = smsCode?.firstInputLine() ?: state.smsCode,
            answer = answer?.firstInputLine() ?: state.answer,
            selectedQuestionIndex = selectedQuestionIndex ?: state.selectedQuestionIndex,
            trustDevice = trustDevice ?: state.trustDevice,
            error = null
        )
    }

    /**
     * Empties the previous image, key and code before the load, so only a freshly fetched captcha
     * can be submitted.
     */
    fun showChallengeCaptchaDialog() {
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
            showCaptchaDialog = true,
            captchaCode = "",
            captchaImage = "",
            captchaKey = ""
        )
        loadChallengeCaptcha()
    }

    fun hideChallengeCaptchaDialog() {
        challengeCaptchaJob?.cancel()
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
            showCaptchaDialog = false
        )
    }

    fun updateChallengeCaptchaCode(code: String) {
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(captchaCode = code.firstInputLine())
    }

    /**
     * Each new image clears captchaCode, while an error leaves the previous image in place.
     */
    fun loadChallengeCaptcha() {
        challengeCaptchaJob?.cancel()
        challengeCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
                        captchaKey = data.captcha_key,
                        captchaImage = data.image,
                        captchaCode = ""
                    )
                },
                onError = { message ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(
                        error = message
                    )
                }
            )
        }
    }

    /** 发送短信验证码（图形验证码通过后）。 */
    fun sendChallengeSms(challengeId: String) {
        // Both the image key and the typed code are required. The challenge id comes from the
        // caller, not from the state.
        val normalizedState = normalizeChallengeInputForSubmission()
        if (normalizedState.captchaKey.isBlank() || normalizedState.captchaCode.isBlank()) {
            _challengeVerifyUiState.value = normalizedState.copy(error = "请填写验证码")
            return
        }
        viewModelScope.launch {
            _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isSendingSms = true)
            securityRepository.challengeSendSms(
                ChallengeSmsRequest(challengeId, normalizedState.captchaKey, normalizedState.captchaCode)
            ).collectResource(
                onSuccess = {
                    // The accepted captcha's dialog closes, as the reset by SMS closes its own.
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isSendingSms = false, smsSent = true, showCaptchaDialog = false, error = null)
                    SendChallengeSmsResult(this@AuthViewModel)(it)
                },
                onError = { msg ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isSendingSms = false, error = msg)
                    loadChallengeCaptcha()
                }
            )
        }
    }

    /** 短信验证码提交。 */
    fun verifyChallengeWithSms(challengeId: String, onSuccess: () -> Unit) {
        // Sends method sms with the SMS code and the trustDevice choice. A success response goes
        // to handleChallengeVerifyResponse together with the caller's callback.
        val normalizedState = normalizeChallengeInputForSubmission()
        if (normalizedState.smsCode.isBlank()) {
            _challengeVerifyUiState.value = normalizedState.copy(error = "请输入验证码")
            return
        }
        viewModelScope.launch {
            _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isLoading = true)
            securityRepository.challengeVerify(
                ChallengeVerifyRequest(
                    challenge_id = challengeId,
                    method = "sms",
                    sms_code = normalizedState.smsCode,
                    trust_device = normalizedState.trustDevice
                )
            ).collectResource(
                onLoading = { _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isLoading = true) },
                onSuccess = { handleChallengeVerifyResponse(it, onSuccess) },
                onError = { msg ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isLoading = false, error = msg)
                }
            )
        }
    }

    /** 密保问题提交。 */
    fun verifyChallengeWithQuestion(challengeId: String, questions: List<SecurityQuestionBrief>, onSuccess: () -> Unit) {
        // Needs a chosen question and an answer, checked on the normalized snapshot, and sends
        // method security_question with trustDevice.
        val normalizedState = normalizeChallengeInputForSubmission()
        val selectedIndex = normalizedState.selectedQuestionIndex
        if (selectedIndex == null || normalizedState.answer.isBlank()) {
            _challengeVerifyUiState.value = normalizedState.copy(error = "请选择问题并输入答案")
            return
        }
        // selectedIndex must be a valid index into the questions list passed in, or this lookup
        // throws before any request. The server receives that question's sort_order, not the
        // index. Example: index 1, whose item has sort_order 3, sends 3.
        val q = questions[selectedIndex]
        viewModelScope.launch {
            _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isLoading = true)
            securityRepository.challengeVerify(
                ChallengeVerifyRequest(
                    challenge_id = challengeId,
                    method = "security_question",
                    answer = SecurityQuestionAnswerDto(q.sort_order, normalizedState.answer),
                    trust_device = normalizedState.trustDevice
                )
            ).collectResource(
                onLoading = { _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isLoading = true) },
                onSuccess = { handleChallengeVerifyResponse(it, onSuccess) },
                onError = { msg ->
                    _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(isLoading = false, error = msg)
                }
            )
        }
    }

    fun clearChallengeError() {
        _challengeVerifyUiState.value = _challengeVerifyUiState.value.copy(error = null)
    }

    /**
     * Same write-back pattern as the login and register normalizers, applied to the challenge
     * state.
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
        // Values are stored as given. selectedQuestionIndex can be set here but not cleared,
        // because null means unchanged.
        _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
            username = username ?: _forgotByQuestionState.value.username,
            answer = answer ?: _forgotByQuestionState.value.answer,
            newPassword = newPassword ?: _forgotByQuestionState.value.newPassword,
            confirmPassword = confirmPassword ?: _forgotByQuestionState.value.confirmPassword,
            selectedQuestionIndex = selectedQuestionIndex ?: _forgotByQuestionState.value.selectedQuestionIndex,
            error = null,
        )
    }

    /** 打开通过密保问题重置密码的图形验证码对话框。 */
    fun showForgotByQuestionCaptchaDialog() {
        // Opens the question-fetch captcha dialog, which is separate from the reset dialog that
        // uses the resetCaptcha fields.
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
        // Cancels only the question-fetch captcha load; the reset captcha job is untouched.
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
        // The username is trimmed only for this blank check. A blank one closes the dialog with an
        // error before any image request.
        forgotByQuestionCaptchaJob?.cancel()
        forgotByQuestionCaptchaJob = viewModelScope.launch {
            val username = _forgotByQuestionState.value.username.trim()
            if (username.isBlank()) {
                _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                    showCaptchaDialog = false,
                    error = "请输入用户名"
                )
                return@launch
            }
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { captcha ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        captchaKey = captcha.captcha_key,
                        captchaImage = captcha.image
                    )
                },
                onError = { message ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        error = message
                    )
                }
            )
        }
    }

    fun refreshForgotByQuestionCaptchaImage() {
        // Cancelling the earlier load means only the latest request writes captchaKey. The message
        // of the refusal before it stays.
        forgotByQuestionCaptchaJob?.cancel()
        forgotByQuestionCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        error = msg
                    )
                },
                onSuccess = { captcha ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            captchaKey = captcha.captcha_key,
                            captchaImage = captcha.image,
                            captchaCode = ""
                        )
                }
            )
        }
    }

    /**
     * 获取密保问题
     */
    fun fetchForgotPasswordQuestions() {
        // Needs a username, a captcha key and a typed code. On success,
        // FetchForgotPasswordQuestionsStep runs first and the selected index is cleared
        // afterwards, so an index chosen for an earlier question list is not reused.
        val currentState = _forgotByQuestionState.value
        if (currentState.username.isBlank() || currentState.captchaKey.isBlank() || currentState.captchaCode.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(error = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _forgotByQuestionState.value =
                _forgotByQuestionState.value.copy(
                    isLoading = true
                )
            securityRepository.forgotPasswordGetQuestions(
                ForgotPasswordQuestionsRequest(
                    username = currentState.username,
                    captcha_key = currentState.captchaKey,
                    captcha_code = currentState.captchaCode
                )
            ).collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            error = msg,
                            isLoading = false
                        )
                    // 获取失败，刷新图片验证码
                    refreshForgotByQuestionCaptchaImage()
                },
                onSuccess = { response ->
                    FetchForgotPasswordQuestionsStep(this@AuthViewModel).run(response)
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            selectedQuestionIndex = null
                        )
                }
            )
        }
    }

    /**
     * 显示重置密码时的图片验证码弹窗
     */
    fun showResetByQuestionCaptchaDialog() {
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(
                showResetCaptchaDialog = true,
                resetCaptchaKey = "",
                resetCaptchaCode = "",
                resetCaptchaImage = ""
            )
        // 加载重置密码验证码
        loadResetByQuestionCaptcha()
    }

    /**
     * 隐藏重置密码验证码弹窗
     */
    fun hideResetByQuestionCaptchaDialog() {
        // Cancels the reset captcha load, leaving the question-fetch captcha untouched.
        resetByQuestionCaptchaJob?.cancel()
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(
                showResetCaptchaDialog = false
            )
    }

    /**
     * 更新重置密码验证码输入
     */
    fun updateResetByQuestionCaptchaCode(code: String) {
        // Stores the code as typed, without first-line reduction.
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(resetCaptchaCode = code)
    }

    /**
     * 加载重置密码的图片验证码
     */
    private fun loadResetByQuestionCaptcha() {
        // Only the newest load may set resetCaptchaKey. A success also clears the typed code,
        // since it belonged to the previous image, and keeps the message of the refusal before it.
        resetByQuestionCaptchaJob?.cancel()
        resetByQuestionCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value = _forgotByQuestionState.value.copy(
                        error = msg
                    )
                },
                onSuccess = { captcha ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            resetCaptchaKey = captcha.captcha_key,
                            resetCaptchaImage = captcha.image,
                            resetCaptchaCode = ""
                        )
                }
            )
        }
    }

    /**
     * 通过密保重置密码
     */
    fun resetPasswordByQuestion(onSuccess: () -> Unit) {
        // Checks run in this order: question and answer, a non-empty new password, at least 6
        // characters, a matching confirmation, then the reset captcha. Example: abcdef with the
        // confirmation abcdeg passes the length check and stops at the mismatch.
        val currentState = _forgotByQuestionState.value
        if (currentState.selectedQuestionIndex == null || currentState.answer.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(error = "请选择问题并输入答案")
            return
        }
        if (currentState.newPassword.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(error = "请输入新密码")
            return
        }
        if (currentState.newPassword.length < 6) {
            _forgotByQuestionState.value = currentState.copy(error = "密码至少6位")
            return
        }
        if (currentState.newPassword != currentState.confirmPassword) {
            _forgotByQuestionState.value = currentState.copy(error = "两次密码不一致")
            return
        }
        if (currentState.resetCaptchaKey.isBlank() || currentState.resetCaptchaCode.isBlank()) {
            _forgotByQuestionState.value = currentState.copy(error = "请填写验证码")
            return
        }
        // The null check on selectedQuestionIndex above lets it be used directly as an index into
        // state.questions, and the chosen question's sort_order is what gets sent.
        val selectedQuestion = currentState.questions[currentState.selectedQuestionIndex]
        viewModelScope.launch {
            _forgotByQuestionState.value =
                _forgotByQuestionState.value.copy(
                    isLoading = true
                )
            // Sends the reset captcha pair, not the pair used to fetch the questions.
            securityRepository.forgotPasswordByQuestion(
                ForgotPasswordByQuestionRequest(
                    username = currentState.username,
                    sort_order = selectedQuestion.sort_order,
                    answer = currentState.answer,
                    new_password = currentState.newPassword,
                    captcha_key = currentState.resetCaptchaKey,
                    captcha_code = currentState.resetCaptchaCode
                )
            ).collectResource(
                onError = { msg ->
                    _forgotByQuestionState.value =
                        _forgotByQuestionState.value.copy(
                            error = msg,
                            isLoading = false
                        )
                    // 重置失败，刷新重置密码的图片验证码
                    loadResetByQuestionCaptcha()
                },
                onSuccess = ResetPasswordByQuestionSuccess(this@AuthViewModel, onSuccess)
            )
        }
    }

    /**
     * 清除错误信息
     */
    fun clearForgotByQuestionError() {
        _forgotByQuestionState.value =
            _forgotByQuestionState.value.copy(error = null)
    }

    /**
     * 重置忘记密码状态
     */
    fun resetForgotByQuestionState() {
        // Replaces the whole state with defaults, including the fetched questions and both captcha
        // pairs.
        _forgotByQuestionState.value = ForgotByQuestionUiState()
    }

    /**
     * Takes a property reference so it can cancel whatever job that field holds and store the new
     * one, letting one helper serve every screen's timer. The first tick happens immediately
     * inside the new job.
     */
    internal fun startCountdown(jobRef: KMutableProperty0<Job?>, onTick: (Int) -> Unit) {
        jobRef.get()?.cancel()
        jobRef.set(viewModelScope.launch {
            // Example: onTick receives 60, 59, and so on down to 0, which is 61 calls. There is a
            // one-second delay after each call except the last, about 60 seconds in all, and the
            // loop breaks at 0.
            for (i in 60 downTo 0) {
                onTick(i)
                if (i > 0) delay(1000L) else break
            }
        })
    }

    /**
     * Cancels the four countdown jobs and the register SMS job. viewModelScope, in which every job
     * here runs, is also cancelled when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        loginCountdownJob?.cancel()
        registerCountdownJob?.cancel()
        registerSmsJob?.cancel()
        forgotCountdownJob?.cancel()
        challengeCountdownJob?.cancel()
    }
}

// util.firstInputLine in the receiver form the view model calls it in
private fun String.firstInputLine(): String = com.example.ppim.util.firstInputLine(this)
