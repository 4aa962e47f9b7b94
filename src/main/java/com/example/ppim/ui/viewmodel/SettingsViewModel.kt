/*
 * Backs the settings screens: it loads and changes account security data through three
 * repositories and exposes each result as a read-only StateFlow over a MutableStateFlow. Most
 * actions launch a coroutine in viewModelScope and collect a Resource flow. Loading, Success and
 * Error are mapped onto a loading flag, a stored list or DTO, and the caller's onSuccess and
 * onError callbacks. Three form states (security verification, phone binding and teen mode) each
 * pair with a cancellable one-second countdown job; the job is started after an SMS send and
 * cancelled on reset and in onCleared. Phone change runs in order: an SMS to the bound number,
 * then step 1 yields a change token, then step 2 uses that token with the new number, while device
 * and auth-log lists page by cursor and append when loadMore is set.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.AuthLogDto
import com.example.ppim.data.remote.dto.DeleteSecurityQuestionsRequest
import com.example.ppim.data.remote.dto.DisableLoginProtectionRequest
import com.example.ppim.data.remote.dto.LoginDeviceDto
import com.example.ppim.data.remote.dto.LoginProtectionDto
import com.example.ppim.data.remote.dto.LoginSessionDto
import com.example.ppim.data.remote.dto.PhoneBindingStatus
import com.example.ppim.data.remote.dto.PrivacySettingsDto
import com.example.ppim.data.remote.dto.RealNameStatusResponse
import com.example.ppim.data.remote.dto.SecurityQuestionItemDto
import com.example.ppim.data.remote.dto.SecurityQuestionsStatusDto
import com.example.ppim.data.remote.dto.SetupSecurityQuestionsRequest
import com.example.ppim.data.remote.dto.TrustedDeviceDto
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import com.example.ppim.util.crash.BuglyDiagnosticsChangeResult
import com.example.ppim.util.crash.BuglyInitializer
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Hilt supplies the three repositories and the diagnostics initializer. securityRepository and the
 * underscore-prefixed flows are internal, not private, so any code in this module can read and
 * write them, including the collector and handler objects this ViewModel passes itself to. The
 * public names are read-only views of the same flows.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    internal val securityRepository: SecurityRepository,
    private val authRepository: AuthRepository,
    private val userRepository: UserRepository,
    private val buglyInitializer: BuglyInitializer
) : ViewModel() {

    // Phone binding
    val phoneBindingStatus: StateFlow<PhoneBindingStatus?> = authRepository.phoneBindingStatus

    /**
     * Taken directly from the auth repository; nothing in this class assigns it, it only triggers
     * refreshes.
     */
    val realNameStatus: StateFlow<RealNameStatusResponse?> = authRepository.realNameStatus

    /**
     * Written by both loadRealNameStatus and verifyRealName, so the one flag shows whichever of
     * these requests last changed it.
     */
    internal val _realNameLoading = MutableStateFlow(false)

    val realNameLoading: StateFlow<Boolean> = _realNameLoading.asStateFlow()

    /**
     * Null until privacy settings are delivered; the load path hands data to
     * onPrivacySettingsLoaded instead of assigning it here.
     */
    internal val _privacySettings = MutableStateFlow<PrivacySettingsDto?>(null)

    val privacySettings: StateFlow<PrivacySettingsDto?> = _privacySettings.asStateFlow()

    internal val _privacyLoading = MutableStateFlow(false)

    val privacyLoading: StateFlow<Boolean> = _privacyLoading.asStateFlow()

    /**
     * Fixed by the initializer when it is built; it does not change for the life of this ViewModel.
     */
    fun isBuglyDiagnosticsAvailable(): Boolean = buglyInitializer.isDiagnosticsControlAvailable

    /**
     * The initializer's own flow, shared rather than copied; this ViewModel never writes it.
     */
    val buglyDiagnosticsEnabled: StateFlow<Boolean> = buglyInitializer.diagnosticsEnabled

    /**
     * Null until the first successful load; after a setup or delete succeeds it is refreshed by
     * calling loadSecurityQuestions again.
     */
    internal val _securityQuestions = MutableStateFlow<SecurityQuestionsStatusDto?>(null)

    val securityQuestions: StateFlow<SecurityQuestionsStatusDto?> = _securityQuestions.asStateFlow()

    internal val _securityQuestionsLoading = MutableStateFlow(false)

    val securityQuestionsLoading: StateFlow<Boolean> = _securityQuestionsLoading.asStateFlow()

    /**
     * Null until loaded, and reloaded after enableLoginProtection or disableLoginProtection
     * succeeds.
     */
    internal val _loginProtection = MutableStateFlow<LoginProtectionDto?>(null)

    val loginProtection: StateFlow<LoginProtectionDto?> = _loginProtection.asStateFlow()

    internal val _loginProtectionLoading = MutableStateFlow(false)

    val loginProtectionLoading: StateFlow<Boolean> = _loginProtectionLoading.asStateFlow()

    /**
     * Starts empty; a load replaces it with the response items, removeTrustedDevice filters it and
     * removeAllTrustedDevices empties it.
     */
    internal val _trustedDevices = MutableStateFlow<List<TrustedDeviceDto>>(emptyList())

    val trustedDevices: StateFlow<List<TrustedDeviceDto>> = _trustedDevices.asStateFlow()

    internal val _trustedDevicesLoading = MutableStateFlow(false)

    val trustedDevicesLoading: StateFlow<Boolean> = _trustedDevicesLoading.asStateFlow()

    /**
     * Shared by deactivateAccount, security-question setup and delete, disableLoginProtection and
     * the security captcha and SMS methods, so isSubmitting and error reflect whichever of these
     * ran last.
     */
    internal val _securityVerifyState = MutableStateFlow(SecurityVerifyState())

    val securityVerifyState: StateFlow<SecurityVerifyState> = _securityVerifyState.asStateFlow()

    /**
     * Holds the running security countdown, if any; startSecurityCountdown cancels the previous
     * one first, so at most one timer writes the countdown field.
     */
    private var securityCountdownJob: Job? = null

    /**
     * Replaced whole by loadSessions; revokeSession removes entries locally without a reload.
     */
    internal val _sessions = MutableStateFlow<List<LoginSessionDto>>(emptyList())

    val sessions: StateFlow<List<LoginSessionDto>> = _sessions.asStateFlow()

    internal val _sessionsLoading = MutableStateFlow(false)

    val sessionsLoading: StateFlow<Boolean> = _sessionsLoading.asStateFlow()

    /**
     * First page replaces the list, later pages are appended in loadDevices.
     */
    internal val _devices = MutableStateFlow<List<LoginDeviceDto>>(emptyList())

    val devices: StateFlow<List<LoginDeviceDto>> = _devices.asStateFlow()

    internal val _devicesLoading = MutableStateFlow(false)

    val devicesLoading: StateFlow<Boolean> = _devicesLoading.asStateFlow()

    /**
     * Starts true so the first page is assumed to exist before any response says otherwise.
     */
    internal val _devicesHasMore = MutableStateFlow(true)

    val devicesHasMore: StateFlow<Boolean> = _devicesHasMore.asStateFlow()

    /**
     * Cursor from the last device page; null means start from the beginning, and it is only sent
     * when loadMore is true.
     */
    internal var devicesNextCursor: Int? = null

    /**
     * Accumulated auth-log pages, replaced when loadAuthLogs runs without loadMore.
     */
    internal val _authLogs = MutableStateFlow<List<AuthLogDto>>(emptyList())

    val authLogs: StateFlow<List<AuthLogDto>> = _authLogs.asStateFlow()

    internal val _authLogsLoading = MutableStateFlow(false)

    val authLogsLoading: StateFlow<Boolean> = _authLogsLoading.asStateFlow()

    /**
     * Starts true; each successful page overwrites it with the server's has_more.
     */
    internal val _authLogsHasMore = MutableStateFlow(true)

    val authLogsHasMore: StateFlow<Boolean> = _authLogsHasMore.asStateFlow()

    /**
     * Next auth-log cursor from the last page; read only for loadMore requests.
     */
    internal var authLogsNextCursor: Int? = null

    /**
     * Read once when each auth-log request starts, so a change takes effect on the next load; the
     * default has every field null.
     */
    private val _authLogsFilter = MutableStateFlow(AuthLogFilter())

    val authLogsFilter: StateFlow<AuthLogFilter> = _authLogsFilter.asStateFlow()

    /**
     * Form state shared by the bind flow and the two-step phone change; step and changeToken carry
     * data from step 1 to step 2.
     */
    internal val _phoneBindState = MutableStateFlow(PhoneBindState())

    val phoneBindState: StateFlow<PhoneBindState> = _phoneBindState.asStateFlow()

    /**
     * Running phone countdown; cancelled before each new start, on reset, after change step 1
     * succeeds and in onCleared.
     */
    private var phoneCountdownJob: Job? = null

    /**
     * Null until the teen-mode flag is known; enable and disable overwrite it with the server's
     * returned value.
     */
    internal val _teenMode = MutableStateFlow<Boolean?>(null)

    val teenMode: StateFlow<Boolean?> = _teenMode.asStateFlow()

    internal val _teenModeLoading = MutableStateFlow(false)

    val teenModeLoading: StateFlow<Boolean> = _teenModeLoading.asStateFlow()

    /**
     * Captcha and SMS form for the teen scene, kept apart from the other two form states so their
     * fields and countdowns do not mix.
     */
    internal val _teenModeState = MutableStateFlow(TeenModeState())

    val teenModeState: StateFlow<TeenModeState> = _teenModeState.asStateFlow()

    private var teenModeCountdownJob: Job? = null

    /**
     * True only when a status is loaded and its is_bound equals true; before any status arrives
     * this returns false.
     */
    fun isPhoneBound(): Boolean = phoneBindingStatus.value?.is_bound == true

    /**
     * Computed on every access from the latest binding status, so it is null whenever no status
     * has been loaded.
     */
    val currentPhone: String?
        get() = phoneBindingStatus.value?.phone

    /**
     * Success only clears the loading flag; the method stores no status itself, since
     * realNameStatus is the repository's own flow.
     */
    fun loadRealNameStatus() {
        viewModelScope.launch {
            authRepository.getRealNameStatus().collectResource(
                onLoading = { _realNameLoading.value = true },
                onSuccess = { _realNameLoading.value = false },
                onError = { message -> _realNameLoading.value = false; L.e("SETTINGS: Real name status load failed: $message") }
            )
        }
    }

    /**
     * Outcomes go to the callbacks as ready-made messages; success also triggers a status reload.
     */
    fun verifyRealName(
        realName: String,
        idCard: String,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            authRepository.verifyRealName(realName, idCard).collect { result ->
                when (result) {
                    is Resource.Loading -> _realNameLoading.value = true
                    is Resource.Success -> {
                        _realNameLoading.value = false
                        onSuccess("实名认证成功")
                        // The reload runs in its own coroutine, and its onLoading can set the
                        // shared loading flag true again until that request ends.
                        loadRealNameStatus()
                    }
                    is Resource.Error -> {
                        _realNameLoading.value = false
                        // A null error message falls back to a fixed failure text, so onError
                        // always gets a non-null string.
                        onError(result.message ?: "实名认证失败，请稍后重试")
                    }
                }
            }
        }
    }

    /**
     * Runs synchronously and returns the initializer's result; no flow in this class is written
     * here.
     */
    fun setBuglyDiagnosticsEnabled(enabled: Boolean): BuglyDiagnosticsChangeResult {
        return buglyInitializer.setDiagnosticsEnabled(enabled)
    }

    /**
     * On error the loading flag is cleared and the message logged; the success case goes to
     * onPrivacySettingsLoaded.
     */
    fun loadPrivacySettings() {
        viewModelScope.launch {
            securityRepository.getPrivacySettings().collectResource(
                onLoading = { _privacyLoading.value = true },
                onSuccess = { onPrivacySettingsLoaded(it) },
                onError = { message -> _privacyLoading.value = false; L.e("SETTINGS: Privacy load failed: $message") }
            )
        }
    }

    /**
     * 保存隐私设置
     */
    fun savePrivacySettings(
        updates: Map<String, Any>,
        onSuccess: (String?) -> Unit,
        onError: (String) -> Unit
    ) {
        // Each call launches its own collection, so two quick saves run as separate, concurrent
        // requests.
        viewModelScope.launch {
            // The collector merges the saved fields into the loaded settings and the cache.
            securityRepository.setPrivacySettings(updates).collect(SavePrivacySettingsCollector(this@SettingsViewModel, updates, onSuccess, onError))
        }
    }

    /**
     * 修改密码
     */
    fun changePassword(
        oldPassword: String,
        newPassword: String,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // No loading or verify state is touched; the outcome reaches the caller only through the
        // callbacks, and Loading emissions are ignored.
        viewModelScope.launch {
            securityRepository.changePassword(oldPassword, newPassword).collect { resource ->
                when (resource) {
                    is Resource.Success -> onSuccess("密码修改成功")
                    is Resource.Error -> onError(resource.message!!)
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun deactivateAccount(
        code: String? = null,
        password: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Marks the shared verify state as submitting and clears any earlier error before the
        // request begins.
        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSubmitting = true, error = null
            )
            // A direct suspend call whose result offers onSuccess and onFailure, not a Resource
            // flow, so there is no Loading step to handle.
            val result = userRepository.deactivateAccount(code, password)
            // Once the coroutine is no longer active, nothing below runs: no state write and no
            // callback.
            if (!isActive) return@launch
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSubmitting = false
            )
            result.onSuccess { onSuccess() }
                .onFailure {
                    // The failure's message is used when present, else a fixed text; it is stored
                    // as the state error and also passed to onError.
                    val msg = it.message ?: "注销失败"
                    _securityVerifyState.value = _securityVerifyState.value.copy(error = msg)
                    onError(msg)
                }
        }
    }

    // ==================== 安全问题方法 ====================

    fun loadSecurityQuestions() {
        // Success stores the DTO and clears the loading flag; an error only clears the flag and
        // logs, keeping any earlier value.
        viewModelScope.launch {
            securityRepository.getSecurityQuestions().collectResource(
                onLoading = { _securityQuestionsLoading.value = true },
                onSuccess = { data ->
                    _securityQuestions.value = data
                    _securityQuestionsLoading.value = false
                },
                onError = {
                    _securityQuestionsLoading.value = false
                    L.e("SETTINGS: Security questions load failed: $it")
                }
            )
        }
    }

    fun setupSecurityQuestions(
        smsCode: String? = null,
        password: String? = null,
        questions: List<SecurityQuestionItemDto>,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Order: mark submitting, send the request, then on success clear the flag, notify the
        // caller and reload the question status.
        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSubmitting = true, error = null
            )
            securityRepository.setupSecurityQuestions(
                SetupSecurityQuestionsRequest(smsCode, password, questions)
            ).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        _securityVerifyState.value = _securityVerifyState.value.copy(
                            isSubmitting = false
                        )
                        onSuccess("设置成功")
                        // Reload after the callback; it runs in a new coroutine, so the callback
                        // sees the old securityQuestions value.
                        loadSecurityQuestions()
                    }
                    is Resource.Error -> {
                        // The error is both stored in the verify state and passed to the callback.
                        _securityVerifyState.value = _securityVerifyState.value.copy(isSubmitting = false, error = resource.message)
                        onError(resource.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    fun deleteSecurityQuestions(
        smsCode: String? = null,
        password: String? = null,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Same pattern as setup: the request carries smsCode or password, either possibly null,
        // and success reloads the status.
        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSubmitting = true, error = null
            )
            securityRepository.deleteSecurityQuestions(
                DeleteSecurityQuestionsRequest(smsCode, password)
            ).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        _securityVerifyState.value = _securityVerifyState.value.copy(
                            isSubmitting = false
                        )
                        onSuccess("删除成功")
                        loadSecurityQuestions() // 刷新
                    }
                    is Resource.Error -> {
                        // The error goes to the verify state and to onError, matching the setup
                        // branch.
                        _securityVerifyState.value = _securityVerifyState.value.copy(isSubmitting = false, error = resource.message)
                        onError(resource.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Загружает statut защиты входа.
     */
    fun loadLoginProtection() {
        // Uses the form of collectResource that takes the flow as a named argument; an error keeps
        // the previous protection value.
        viewModelScope.launch {
            collectResource(
                flow = securityRepository.getLoginProtection(),
                onLoading = { _loginProtectionLoading.value = true },
                onSuccess = { protection ->
                    _loginProtection.value = protection
                    _loginProtectionLoading.value = false
                },
                onError = { msg ->
                    _loginProtectionLoading.value = false
                    L.e("SETTINGS: Login protection load failed: $msg")
                },
            )
        }
    }

    /**
     * Включает защиту входа.
     */
    fun enableLoginProtection(
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // No loading flag or verify state is set for enabling; only the callbacks report the
        // outcome.
        viewModelScope.launch {
            securityRepository.enableLoginProtection().collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // The reload starts its own coroutine before the callback runs, so the
                        // callback does not wait for the refreshed protection data.
                        loadLoginProtection()
                        onSuccess("Защита входа включена")
                    }
                    is Resource.Error -> {
                        onError(result.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Отключает защиту входа.
     */
    fun disableLoginProtection(
        smsCode: String? = null,
        password: String? = null,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // Marks the verify state as submitting with no error while the disable request runs.
        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSubmitting = true,
                error = null,
            )
            securityRepository.disableLoginProtection(
                DisableLoginProtectionRequest(sms_code = smsCode, password = password),
            ).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // Success replaces the whole verify state with defaults, clearing captcha,
                        // SMS code, password, smsSent and error, not just isSubmitting.
                        _securityVerifyState.value = SecurityVerifyState()
                        loadLoginProtection()
                        onSuccess("Защита входа отключена")
                    }
                    is Resource.Error -> {
                        // On error only isSubmitting is reset; the message goes to the callback,
                        // and the state's error stays as cleared at the start.
                        _securityVerifyState.value = _securityVerifyState.value.copy(isSubmitting = false)
                        onError(result.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Загружает список доверенных устройств.
     */
    fun loadTrustedDevices() {
        // Stores only the response's items list; on error the previous list is kept.
        viewModelScope.launch {
            collectResource(
                flow = securityRepository.getTrustedDevices(),
                onLoading = { _trustedDevicesLoading.value = true },
                onSuccess = { devices ->
                    _trustedDevices.value = devices.items
                    _trustedDevicesLoading.value = false
                },
                onError = { msg ->
                    _trustedDevicesLoading.value = false
                    L.e("SETTINGS: Trusted devices load failed: $msg")
                },
            )
        }
    }

    /**
     * Добавляет новое доверенное устройство.
     */
    fun addTrustedDevice(
        deviceKey: String,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        // The trusted list is neither updated nor reloaded here; loadTrustedDevices must be called
        // to see the new entry.
        viewModelScope.launch {
            securityRepository.addTrustedDevice(deviceKey).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        onSuccess("Устройство добавлено как доверенное")
                    }
                    is Resource.Error -> {
                        onError(result.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Удаляет доверенное устройство.
     */
    fun removeTrustedDevice(
        deviceKey: String,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        viewModelScope.launch {
            securityRepository.removeTrustedDevice(deviceKey).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // Only the matching entry is dropped locally, with no reload from the
                        // server; entries whose device_key differs from deviceKey stay in the list.
                        _trustedDevices.value = _trustedDevices.value.filter {
                            it.device_key != deviceKey
                        }
                        onSuccess("Устройство удалено из доверенных")
                    }
                    is Resource.Error -> {
                        onError(result.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Удаляет все доверенные устройства.
     */
    fun removeAllTrustedDevices(
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {},
    ) {
        viewModelScope.launch {
            securityRepository.removeAllTrustedDevices().collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // Cleared locally on success without asking the server for a fresh list.
                        _trustedDevices.value = emptyList()
                        onSuccess("Все доверенные устройства удалены")
                    }
                    is Resource.Error -> {
                        onError(result.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Load captcha for security verification
     */
    fun loadSecurityCaptcha() {
        // A new captcha resets the typed captcha code, SMS code and password and clears the error,
        // but keeps countdown, smsSent and isSubmitting.
        viewModelScope.launch {
            authRepository.getImageCaptcha()
                .collectResource(
                    onSuccess = { response ->
                        _securityVerifyState.value = _securityVerifyState.value.copy(
                            captchaKey = response.captcha_key,
                            captchaImage = response.image,
                            captchaCode = "",
                            smsCode = "",
                            password = "",
                            error = null
                        )
                    },
                    onError = { message ->
                        _securityVerifyState.value = _securityVerifyState.value.copy(
                            error = message
                        )
                    }
                )
        }
    }

    /**
     * Send SMS verification code for security verification
     */
    fun sendSecuritySms(onSuccess: (String?) -> Unit = {}) {
        // The state is read once here; both the blank check and the request below use this
        // snapshot.
        val currentState = _securityVerifyState.value
        // Validation runs synchronously: with a blank key or code only an error is set, and no
        // coroutine starts.
        if (currentState.captchaKey.isBlank() || currentState.captchaCode.isBlank()) {
            _securityVerifyState.value = currentState.copy(error = "请填写验证码")
            return
        }

        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSendingSms = true,
                error = null
            )
            // Key and code come from the snapshot, so edits made after this call do not change
            // what is sent; on error a new captcha is fetched.
            securityRepository.sendSmsToBoundForSecurity(
                captchaKey = currentState.captchaKey,
                captchaCode = currentState.captchaCode
            ).collectResource(
                onSuccess = { response ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSendingSms = false,
                        smsSent = true
                    )
                    startSecurityCountdown()
                    onSuccess(response.phone)
                },
                onError = { message ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSendingSms = false,
                        error = message
                    )
                    // Reload captcha on error
                    loadSecurityCaptcha()
                }
            )
        }
    }

    /**
     * Update security verification fields
     */
    fun updateSecurityVerifyField(
        captchaCode: String? = null,
        smsCode: String? = null,
        password: String? = null
    ) {
        // A null argument keeps the old value, while an empty string clears it: passing only
        // smsCode = "123456" changes just that field. Any call also clears error.
        _securityVerifyState.value = _securityVerifyState.value.copy(
            captchaCode = captchaCode ?: _securityVerifyState.value.captchaCode,
            smsCode = smsCode ?: _securityVerifyState.value.smsCode,
            password = password ?: _securityVerifyState.value.password,
            error = null
        )
    }

    /**
     * Set error message in security verify state
     */
    fun setSecurityVerifyError(error: String) {
        // Only error is replaced; the other fields stay as they are.
        _securityVerifyState.value = _securityVerifyState.value.copy(error = error)
    }

    /**
     * Reset security verification state
     */
    fun resetSecurityVerifyState() {
        // The timer is cancelled before the reset; otherwise it could keep writing countdown into
        // the fresh default state.
        securityCountdownJob?.cancel()
        _securityVerifyState.value = SecurityVerifyState()
    }

    // Counts the 60-second resend timer down to zero, one second at a time
    internal fun startSecurityCountdown() {
        // Cancelling first keeps two timers from writing countdown alternately after a resend.
        securityCountdownJob?.cancel()
        securityCountdownJob = viewModelScope.launch {
            // Writes 60, 59, … 1 about a second apart, then 0, so countdown returns to 0 roughly
            // 60 seconds after the start.
            for (i in 60 downTo 1) {
                _securityVerifyState.value = _securityVerifyState.value.copy(
                    countdown = i
                )
                delay(1000)
            }
            _securityVerifyState.value = _securityVerifyState.value.copy(
                countdown = 0
            )
        }
    }

    /**
     * Suspends until the captcha flow completes and must be called from a coroutine; Loading and
     * Error emissions are ignored.
     */
    suspend fun fetchCaptchaImage(): com.example.ppim.data.remote.dto.ImageCaptchaResponse? {
        var result: com.example.ppim.data.remote.dto.ImageCaptchaResponse? = null
        authRepository.getImageCaptcha().collect { resource ->
            if (resource is Resource.Success) {
                // If several Success values arrive, the last one wins; with none the function
                // returns null.
                result = resource.data
            }
        }
        return result
    }

    /**
     * Send SMS with captcha to the bound phone for security verification
     */
    fun sendSecuritySmsWithCaptcha(
        captchaKey: String,
        captchaCode: String,
        onSuccess: (String?) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Unlike sendSecuritySms, the key and code come from the arguments with no blank check,
        // and an error goes to onError without fetching a new captcha.
        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSendingSms = true,
                error = null
            )
            securityRepository.sendSmsToBoundForSecurity(
                captchaKey = captchaKey,
                captchaCode = captchaCode
            ).collectResource(
                onSuccess = { response ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSendingSms = false,
                        smsSent = true
                    )
                    startSecurityCountdown()
                    onSuccess(response.phone)
                },
                onError = { message ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSendingSms = false,
                        error = message
                    )
                    onError(message)
                }
            )
        }
    }

    /**
     * Send SMS to the bound phone for verification
     */
    fun sendSmsToBoundPhoneWithCaptcha(
        captchaKey: String,
        captchaCode: String,
        onSuccess: (String?) -> Unit = {}
    ) {
        // Writes the phone-bind state, not the security state; success is handled by
        // BoundPhoneSmsWithCaptchaSentHandler with this ViewModel and the callback.
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(
                isLoading = true,
                error = null
            )
            // Scene "change" selects the change-phone SMS; an error is stored in the state only,
            // with no error callback.
            authRepository.sendSmsToBound(
                captchaKey = captchaKey,
                captchaCode = captchaCode,
                scene = "change"
            ).collectResource(
                onSuccess = BoundPhoneSmsWithCaptchaSentHandler(this@SettingsViewModel, onSuccess)::invoke,
                onError = { message ->
                    _phoneBindState.value = _phoneBindState.value.copy(
                        isLoading = false,
                        error = message
                    )
                }
            )
        }
    }

    /** 分页加载认证日志，每页 10 条；loadMore 为 true 时从上次的游标继续。 */
    fun loadAuthLogs(loadMore: Boolean = false) {
        // 已在加载中 → 忽略重复请求
        if (_authLogsLoading.value) return
        // Without loadMore the cursor is dropped and the first page is requested. Example: the
        // first call gets 10 items and next_cursor 10; loadMore then sends 10 and the list grows
        // to 20.
        val offset = if (loadMore) authLogsNextCursor else null
        // The filter is snapshotted before launch, so a change during the request applies only to
        // the next load.
        val filter = _authLogsFilter.value
        viewModelScope.launch {
            // The arguments are page size 10, the offset, then the filter's result, startTs and
            // endTs, passed by position; the guard above depends on onLoading having set the flag.
            securityRepository.getAuthLogs(
                10,
                offset,
                filter.result,
                filter.startTs,
                filter.endTs,
            ).collectResource(
                onLoading = { _authLogsLoading.value = true },
                onSuccess = { vo ->
                    val fresh = vo.items
                    _authLogs.value = if (loadMore) _authLogs.value + fresh else fresh
                    authLogsNextCursor = vo.next_cursor
                    _authLogsHasMore.value = vo.has_more
                    _authLogsLoading.value = false
                },
                onError = { msg ->
                    _authLogsLoading.value = false
                    L.e("SETTINGS: Auth logs load failed: $msg")
                },
            )
        }
    }

    /** 加载图片验证码（用于换号 / 绑定短信发送）。 */
    fun loadPhoneCaptcha() {
        // Only captchaKey, captchaImage and captchaCode change on success; an error sets the error
        // field.
        viewModelScope.launch {
            // A null response leaves the state unchanged; the old typed code is cleared.
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { resp ->
                    if (resp == null) return@collectResource
                    _phoneBindState.value = _phoneBindState.value.copy(
                        captchaKey = resp.captcha_key,
                        captchaImage = resp.image,
                        captchaCode = "",
                    )
                },
                onError = { msg ->
                    _phoneBindState.value = _phoneBindState.value.copy(error = msg)
                },
            )
        }
    }

    /** 更新绑定手机状态中的输入字段，未传入的字段保持原值。 */
    fun updatePhoneBindField(
        phone: String? = null,
        captchaCode: String? = null,
        smsCode: String? = null,
        newPhone: String? = null,
    ) {
        // Any edit also clears error; step, changeToken, captchaKey and countdown are never
        // changed here.
        _phoneBindState.value = _phoneBindState.value.copy(
            phone = phone ?: _phoneBindState.value.phone,
            captchaCode = captchaCode ?: _phoneBindState.value.captchaCode,
            smsCode = smsCode ?: _phoneBindState.value.smsCode,
            newPhone = newPhone ?: _phoneBindState.value.newPhone,
            error = null,
        )
    }

    /** 向新绑定手机发送短信验证码。 */
    fun sendBindPhoneSms(onSuccess: (String?) -> Unit = {}) {
        // Phone, captcha key and captcha code all come from this snapshot; if any is blank, only
        // an error is set.
        val state = _phoneBindState.value
        if (state.phone.isBlank() || state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _phoneBindState.value = state.copy(error = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, error = null)
            // Scene "bind"; SendBindPhoneSmsCollector receives this ViewModel and the callback and
            // handles every emission.
            authRepository.sendSmsCaptcha(
                state.phone,
                state.captchaKey,
                state.captchaCode,
                "bind",
            ).collect(SendBindPhoneSmsCollector(this@SettingsViewModel, onSuccess))
        }
    }

    /** 换手机：向已绑定号码发送验证码（不填新手机号）。 */
    fun sendSmsToBoundPhone(onSuccess: (String?) -> Unit = {}) {
        // Needs only the captcha fields, since the SMS goes to the number already bound.
        val state = _phoneBindState.value
        if (state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _phoneBindState.value = state.copy(error = "请填写验证码")
            return
        }
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, error = null)
            // Key, code and scene "change" are passed by position; on error a new phone captcha is
            // fetched after the message is stored.
            authRepository.sendSmsToBound(
                state.captchaKey,
                state.captchaCode,
                "change",
            ).collectResource(
                onSuccess = BoundPhoneSmsSentHandler(this@SettingsViewModel, onSuccess)::invoke,
                onError = { msg ->
                    _phoneBindState.value = _phoneBindState.value.copy(isLoading = false, error = msg)
                    loadPhoneCaptcha()
                },
            )
        }
    }

    /** 换手机：向新手机号发送验证码。 */
    fun sendSmsToNewPhone(phone: String, onSuccess: (String?) -> Unit = {}) {
        // The target number is the phone argument, not newPhone from the state; the captcha still
        // comes from the state.
        val state = _phoneBindState.value
        if (phone.isBlank() || state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _phoneBindState.value = state.copy(error = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, error = null)
            // Scene "bind" is used for the new number as well; NewPhoneSmsFlowCollector handles
            // the outcome.
            authRepository.sendSmsCaptcha(
                phone,
                state.captchaKey,
                state.captchaCode,
                "bind",
            ).collect(NewPhoneSmsFlowCollector(this@SettingsViewModel, onSuccess))
        }
    }

    fun bindPhone(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // Phone and SMS code are read once; the request and the success branch both use this
        // snapshot.
        val s = _phoneBindState.value
        if (s.phone.isBlank() || s.smsCode.isBlank()) {
            _phoneBindState.value = s.copy(error = "请填写完整信息")
            return
        }

        viewModelScope.launch {
            // isLoading is set without clearing error, so an earlier error stays visible until
            // success or a field edit.
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)

            authRepository.bindPhone(s.phone, s.smsCode).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {
                        _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
                    }
                    is Resource.Success -> {
                        // The callback gets the server's phone when present, otherwise the
                        // snapshot's phone.
                        val phone = resource.data?.phone ?: s.phone
                        // The state's phone is set from the snapshot, not from the server value
                        // passed to the callback.
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            error = null,
                            phone = s.phone
                        )
                        onSuccess(phone)
                    }
                    is Resource.Error -> {
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            error = resource.message
                        )
                        // The message is stored in the state and also passed to onError.
                        onError(resource.message!!)
                    }
                }
            }
        }
    }

    fun changePhoneStep1(
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Only the SMS code is needed for step 1; it is the code sent to the currently bound
        // number.
        val s = _phoneBindState.value
        if (s.smsCode.isBlank()) {
            _phoneBindState.value = s.copy(error = "请输入验证码")
            return
        }

        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
            // The three lambdas are passed by position: the first sets loading, the second
            // receives the change token, the third the error message.
            authRepository.changePhoneStep1(s.smsCode).collectResource(
                {
                    _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
                },
                { token ->
                    // The old number's countdown stops: step 2 sends to the new number.
                    phoneCountdownJob?.cancel()
                    // Example: step 1 → step 2, with changeToken holding the token, smsCode
                    // emptied for the new number's code and countdown reset to 0.
                    _phoneBindState.value = _phoneBindState.value.copy(
                        step = 2,
                        isLoading = false,
                        changeToken = token,
                        error = null,
                        smsCode = "",
                        countdown = 0
                    )
                    onSuccess(token)
                },
                { msg ->
                    _phoneBindState.value = _phoneBindState.value.copy(isLoading = false, error = msg)
                    onError(msg)
                }
            )
        }
    }

    fun changePhoneStep2(
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Token, new phone and SMS code all come from one snapshot; the token exists only after
        // step 1 succeeded.
        val s = _phoneBindState.value
        // Calling step 2 before a successful step 1 stops here, because changeToken is still
        // blank.
        if (s.changeToken.isBlank() || s.newPhone.isBlank() || s.smsCode.isBlank()) {
            _phoneBindState.value = s.copy(error = "请填写完整信息")
            return
        }

        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
            authRepository.changePhoneStep2(s.changeToken, s.newPhone, s.smsCode).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {
                        _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
                    }
                    is Resource.Success -> {
                        // The server's phone is preferred, else the snapshot's newPhone; step is
                        // left at 2 after success.
                        val phone = resource.data?.phone ?: s.newPhone
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            error = null
                        )
                        onSuccess(phone)
                    }
                    is Resource.Error -> {
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            error = resource.message
                        )
                        // On error the token and step are kept, so step 2 can be retried without
                        // repeating step 1.
                        onError(resource.message!!)
                    }
                }
            }
        }
    }

    /**
     * Also returns step to its default and drops changeToken, so a new change must start again
     * from step 1.
     */
    fun resetPhoneBindState() {
        phoneCountdownJob?.cancel()
        _phoneBindState.value = PhoneBindState()
    }

    fun clearPhoneBindError() {
        // Clears only the message; loading, step and typed fields are unchanged.
        _phoneBindState.value = _phoneBindState.value.copy(error = null)
    }

    internal fun startPhoneCountdown() {
        phoneCountdownJob?.cancel()
        // Same 60-to-0 one-second timer as the security countdown, writing the phone-bind state.
        phoneCountdownJob = viewModelScope.launch {
            for (i in 60 downTo 1) {
                _phoneBindState.value = _phoneBindState.value.copy(countdown = i)
                delay(1000)
            }
            _phoneBindState.value = _phoneBindState.value.copy(countdown = 0)
        }
    }

    fun loadTeenMode() {
        viewModelScope.launch {
            // The lambdas are positional: loading, success handled by TeenModeLoaded with this
            // ViewModel, and an error that clears the flag and logs.
            authRepository.getTeenMode().collectResource(
                {
                    _teenModeLoading.value = true
                },
                TeenModeLoaded(this@SettingsViewModel)::invoke,
                { msg ->
                    _teenModeLoading.value = false
                    L.e("SETTINGS: Teen mode load failed: $msg")
                }
            )
        }
    }

    fun enableTeenMode(
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        viewModelScope.launch {
            // The flag is set before collecting and Loading emissions are ignored, so it stays
            // true until Success or Error.
            _teenModeLoading.value = true
            authRepository.setTeenMode(true).collect { resource ->
                when (resource) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> {
                        _teenModeLoading.value = false
                        // Only the mode flag changes; the teen-mode form state is kept.
                        _teenMode.value = resource.data
                        onSuccess("青少年模式已开启")
                    }
                    is Resource.Error -> {
                        _teenModeLoading.value = false
                        onError(resource.message!!)
                    }
                }
            }
        }
    }

    /**
     * 关闭青少年模式
     */
    fun disableTeenMode(smsCode: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            _teenModeLoading.value = true
            // Disabling sends the SMS code; enabling sends none.
            authRepository.setTeenMode(enable = false, smsCode = smsCode).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        _teenMode.value = result.data
                        _teenModeLoading.value = false
                        // A message from the server is preferred over the fixed text.
                        onSuccess(result.message ?: "青少年模式已关闭")
                    }
                    is Resource.Error -> {
                        _teenModeLoading.value = false
                        onError(result.message!!)
                    }
                    else -> {}
                }
            }
        }
    }

    fun loadTeenModeCaptcha() {
        viewModelScope.launch {
            val imgFlow = authRepository.getImageCaptcha()
            // A new captcha clears the typed captcha and SMS codes but leaves any error in place.
            collectResource(
                flow = imgFlow,
                onSuccess = { captcha ->
                    _teenModeState.value = _teenModeState.value.copy(
                        captchaImage = captcha.image,
                        captchaKey = captcha.captcha_key,
                        captchaCode = "",
                        smsCode = ""
                    )
                },
                onError = { msg ->
                    _teenModeState.value = _teenModeState.value.copy(error = msg)
                }
            )
        }
    }

    fun sendTeenModeSms(onSuccess: (String) -> Unit = {}) {
        // Read once; the blank check and the request use this snapshot's key and code.
        val state = _teenModeState.value
        if (state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _teenModeState.value = state.copy(error = "请填写验证码")
            return
        }
        viewModelScope.launch {
            // Only isSendingSms is set here; an earlier error stays until an outcome or a field
            // edit replaces it.
            _teenModeState.value = _teenModeState.value.copy(isSendingSms = true)
            // Scene "teen" sends the code to the bound number.
            val smsFlow = authRepository.sendSmsToBound(
                captchaKey = state.captchaKey,
                captchaCode = state.captchaCode,
                scene = "teen"
            )
            // On success countdown is seeded with 60 and then the timer starts, which writes 60
            // again at once, so the field never shows an earlier value in between.
            collectResource(
                flow = smsFlow,
                onSuccess = {
                    _teenModeState.value = _teenModeState.value.copy(isSendingSms = false)
                    onSuccess("验证码已发送")
                    _teenModeState.value = _teenModeState.value.copy(countdown = 60)
                    startTeenModeCountdown()
                },
                onError = { msg ->
                    val isRateLimited = msg.contains("频繁")
                    _teenModeState.value = _teenModeState.value.copy(isSendingSms = false, error = msg)
                    if (isRateLimited) {
                        // When the error text contains the marker the code names rate limiting,
                        // the timer starts anyway and no new captcha is requested.
                        _teenModeState.value = _teenModeState.value.copy(countdown = 60)
                        startTeenModeCountdown()
                    } else {
                        // Any other error fetches a fresh captcha, which also clears the typed
                        // codes.
                        loadTeenModeCaptcha()
                    }
                }
            )
        }
    }

    fun updateTeenModeField(captchaCode: String? = null, smsCode: String? = null) {
        // Null keeps a field and an empty string clears it; every call clears error.
        _teenModeState.value = _teenModeState.value.copy(
            captchaCode = captchaCode ?: _teenModeState.value.captchaCode,
            smsCode = smsCode ?: _teenModeState.value.smsCode,
            error = null
        )
    }

    fun resetTeenModeState() {
        // Cancel before the reset so the old timer cannot write into the new default state.
        teenModeCountdownJob?.cancel()
        _teenModeState.value = TeenModeState()
    }

    internal fun startTeenModeCountdown() {
        teenModeCountdownJob?.cancel()
        // Writes the teen-mode countdown from 60 down to 1 a second apart, then 0.
        teenModeCountdownJob = viewModelScope.launch {
            for (i in 60 downTo 1) {
                _teenModeState.value = _teenModeState.value.copy(countdown = i)
                delay(1000)
            }
            _teenModeState.value = _teenModeState.value.copy(countdown = 0)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops all three countdown jobs when the ViewModel is cleared; viewModelScope is also
        // cancelled then by the lifecycle library.
        phoneCountdownJob?.cancel()
        teenModeCountdownJob?.cancel()
        securityCountdownJob?.cancel()
    }

    /** 认证日志筛选条件 */
    data class AuthLogFilter(
        val result: Boolean? = null,
        val startTs: Long? = null,
        val endTs: Long? = null
    )

    /**
     * 发送短信到新手机号（修改绑定手机号）
     */
    fun sendSmsToNewPhoneWithCaptcha(
        phone: String,
        captchaKey: String,
        captchaCode: String,
        onSuccess: (String?) -> Unit = {}
    ) {
        // No field is checked: phone, key and code go straight to the request under scene "bind".
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, error = null)
            authRepository.sendSmsCaptcha(phone, captchaKey, captchaCode, "bind")
                .collect(NewPhoneSmsWithCaptchaFlowCollector(this@SettingsViewModel, onSuccess))
        }
    }

    /**
     * 发送验证码到原手机号（修改绑定手机号）
     */
    fun sendBindPhoneSmsWithCaptcha(
        captchaKey: String,
        captchaCode: String,
        onSuccess: (String?) -> Unit = {}
    ) {
        val state = _phoneBindState.value
        // Only the stored phone is checked; the captcha arguments are sent even when blank.
        if (state.phone.isBlank()) {
            _phoneBindState.value = state.copy(error = "请填写手机号")
            return
        }
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, error = null)
            authRepository.sendSmsCaptcha(state.phone, captchaKey, captchaCode, "bind")
                .collect { result ->
                    when (result) {
                        is Resource.Loading -> {}
                        is Resource.Success -> {
                            // Same 60 seed as the other sends, set before the countdown starts.
                            _phoneBindState.value = _phoneBindState.value.copy(
                                isLoading = false,
                                countdown = 60
                            )
                            // Seeding 60 before the start matches the timer's first write, which
                            // sets countdown to 60 again.
                            startPhoneCountdown()
                            // The success message from the server, possibly null, is passed to the
                            // caller.
                            onSuccess(result.message)
                        }
                        is Resource.Error -> {
                            var errorMsg = result.message!!
                            // When the text contains either of the first two marker words along
                            // with the third, it is replaced by a fixed prompt to refresh the
                            // captcha; other messages pass through unchanged.
                            if ((errorMsg.contains("识别码") || errorMsg.contains("验证码")) && errorMsg.contains("失效")) {
                                errorMsg = "验证码已过期，请重新刷新验证码"
                            }
                            _phoneBindState.value = _phoneBindState.value.copy(
                                isLoading = false, error = errorMsg
                            )
                        }
                    }
                }
        }
    }

    fun loadSessions() {
        viewModelScope.launch {
            // Success replaces the whole list; an error clears the flag and keeps the old
            // sessions.
            collectResource(
                flow = securityRepository.getLoginSessions(),
                onLoading = { _sessionsLoading.value = true },
                onSuccess = { response ->
                    _sessionsLoading.value = false
                    _sessions.value = response
                },
                onError = { msg ->
                    _sessionsLoading.value = false
                    L.e("SETTINGS: Sessions load failed: $msg")
                }
            )
        }
    }

    fun revokeSession(token: String, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            securityRepository.revokeSession(token).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // Every session whose token equals the revoked one is removed locally; the
                        // list is not reloaded.
                        _sessions.value = _sessions.value.filterNot { it.token == token }
                        // No message is given to the caller on success.
                        onSuccess(null)
                    }
                    is Resource.Error -> onError(result.message!!)
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun revokeAllOtherSessions(onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            // Success triggers a reload in a new coroutine, so the callback runs before the new
            // list arrives.
            securityRepository.revokeOtherSessions().collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // 其余会话已下线，重新拉取列表
                        loadSessions()
                        onSuccess(null)
                    }
                    is Resource.Error -> onError(result.message!!)
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun loadDevices(loadMore: Boolean = false) {
        // Skips the call while a page is loading; the flag is set by onLoading.
        if (_devicesLoading.value) return
        // Like auth logs but without a filter: the first call gets 10 devices and a cursor, and
        // loadMore sends that cursor and appends the next page.
        val offset = if (loadMore) devicesNextCursor else null
        viewModelScope.launch {
            collectResource(
                flow = securityRepository.getLoginDevices(10, offset),
                onLoading = { _devicesLoading.value = true },
                onSuccess = { response ->
                    _devicesLoading.value = false
                    val newDevices = response.items
                    _devices.value = if (loadMore) _devices.value + newDevices else newDevices
                    devicesNextCursor = response.next_cursor
                    _devicesHasMore.value = response.has_more
                },
                onError = { msg ->
                    _devicesLoading.value = false
                    L.e("SETTINGS: Devices load failed: $msg")
                }
            )
        }
    }
}
