package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.AuthLogDto
import com.example.ppim.data.remote.dto.LoginDeviceDto
import com.example.ppim.data.remote.dto.LoginProtectionDto
import com.example.ppim.data.remote.dto.LoginSessionDto
import com.example.ppim.data.remote.dto.PhoneBindingStatus
import com.example.ppim.data.remote.dto.PrivacySettingsDto
import com.example.ppim.data.remote.dto.RealNameStatusResponse
import com.example.ppim.data.remote.dto.SecurityQuestionsStatusDto
import com.example.ppim.data.remote.dto.TrustedDeviceDto
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import com.example.ppim.util.crash.BuglyDiagnosticsChangeResult
import com.example.ppim.util.crash.BuglyInitializer
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Settings state for the security, privacy, session and diagnostics screens. Each section pairs a
 * read-only StateFlow with its own loading flag, so one section's request does not block another.
 */
class SettingsViewModel @Inject constructor(
    private val securityRepository: SecurityRepository,
    private val authRepository: AuthRepository,
    private val userRepository: UserRepository,
    private val buglyInitializer: BuglyInitializer
) : ViewModel() {

    // Phone binding
    val phoneBindingStatus: StateFlow<PhoneBindingStatus?> = authRepository.phoneBindingStatus
    val realNameStatus: StateFlow<RealNameStatusResponse?> = authRepository.realNameStatus
    private val _realNameLoading = MutableStateFlow(false)
    val realNameLoading: StateFlow<Boolean> = _realNameLoading.asStateFlow()

    private val _privacySettings = MutableStateFlow<PrivacySettingsDto?>(null)
    val privacySettings: StateFlow<PrivacySettingsDto?> = _privacySettings.asStateFlow()
    private val _privacyLoading = MutableStateFlow(false)
    val privacyLoading: StateFlow<Boolean> = _privacyLoading.asStateFlow()

    /**
     * Evaluated once at construction; it does not change for the life of this ViewModel.
     */
    val isBuglyDiagnosticsAvailable: Boolean = buglyInitializer.isDiagnosticsControlAvailable()
    val buglyDiagnosticsEnabled: StateFlow<Boolean> = buglyInitializer.getDiagnosticsEnabled()

    private val _securityQuestions = MutableStateFlow<SecurityQuestionsStatusDto?>(null)
    val securityQuestions: StateFlow<SecurityQuestionsStatusDto?> = _securityQuestions.asStateFlow()
    private val _securityQuestionsLoading = MutableStateFlow(false)
    val securityQuestionsLoading: StateFlow<Boolean> = _securityQuestionsLoading.asStateFlow()

    private val _loginProtection = MutableStateFlow<LoginProtectionDto?>(null)
    val loginProtection: StateFlow<LoginProtectionDto?> = _loginProtection.asStateFlow()
    private val _loginProtectionLoading = MutableStateFlow(false)
    val loginProtectionLoading: StateFlow<Boolean> = _loginProtectionLoading.asStateFlow()

    private val _trustedDevices = MutableStateFlow<List<TrustedDeviceDto>>(emptyList())
    val trustedDevices: StateFlow<List<TrustedDeviceDto>> = _trustedDevices.asStateFlow()
    private val _trustedDevicesLoading = MutableStateFlow(false)
    val trustedDevicesLoading: StateFlow<Boolean> = _trustedDevicesLoading.asStateFlow()

    private val _securityVerifyState = MutableStateFlow(SecurityVerifyState())
    val securityVerifyState: StateFlow<SecurityVerifyState> = _securityVerifyState.asStateFlow()
    private var securityCountdownJob: Job? = null

    private val _sessions = MutableStateFlow<List<LoginSessionDto>>(emptyList())
    val sessions: StateFlow<List<LoginSessionDto>> = _sessions.asStateFlow()
    private val _sessionsLoading = MutableStateFlow(false)
    val sessionsLoading: StateFlow<Boolean> = _sessionsLoading.asStateFlow()

    private val _devices = MutableStateFlow<List<LoginDeviceDto>>(emptyList())
    val devices: StateFlow<List<LoginDeviceDto>> = _devices.asStateFlow()
    private val _devicesLoading = MutableStateFlow(false)
    val devicesLoading: StateFlow<Boolean> = _devicesLoading.asStateFlow()
    /**
     * Starts true before any page is loaded; the matching cursor stays null until a page supplies
     * one.
     */
    private val _devicesHasMore = MutableStateFlow(true)
    val devicesHasMore: StateFlow<Boolean> = _devicesHasMore.asStateFlow()
    private var devicesNextCursor: Int? = null

    private val _authLogs = MutableStateFlow<List<AuthLogDto>>(emptyList())
    val authLogs: StateFlow<List<AuthLogDto>> = _authLogs.asStateFlow()
    private val _authLogsLoading = MutableStateFlow(false)
    val authLogsLoading: StateFlow<Boolean> = _authLogsLoading.asStateFlow()
    /**
     * Same paging convention as devices: more is assumed until a page says otherwise.
     */
    private val _authLogsHasMore = MutableStateFlow(true)
    val authLogsHasMore: StateFlow<Boolean> = _authLogsHasMore.asStateFlow()
    private var authLogsNextCursor: Int? = null
    private val _authLogsFilter = MutableStateFlow(AuthLogFilter())
    val authLogsFilter: StateFlow<AuthLogFilter> = _authLogsFilter.asStateFlow()

    private val _phoneBindState = MutableStateFlow(PhoneBindState())
    val phoneBindState: StateFlow<PhoneBindState> = _phoneBindState.asStateFlow()
    private var phoneCountdownJob: Job? = null

    private val _teenMode = MutableStateFlow<Boolean?>(null)
    val teenMode: StateFlow<Boolean?> = _teenMode.asStateFlow()
    private val _teenModeLoading = MutableStateFlow(false)
    val teenModeLoading: StateFlow<Boolean> = _teenModeLoading.asStateFlow()
    private val _teenModeState = MutableStateFlow(TeenModeState())
    val teenModeState: StateFlow<TeenModeState> = _teenModeState.asStateFlow()
    private var teenModeCountdownJob: Job? = null

    /**
     * Reads the current value once rather than observing it; false both when unbound and when no
     * status has loaded yet (null).
     */
    val isPhoneBound: Boolean
        get() = phoneBindingStatus.value?.is_bound == true
    val currentPhone: String?
        get() = phoneBindingStatus.value?.phone

    fun loadRealNameStatus() {
        viewModelScope.launch {
            // Success only clears the loading flag; the status itself is read from
            // authRepository.realNameStatus and is not written here.
            authRepository.getRealNameStatus().collectResource(
                onLoading = { _realNameLoading.value = true },
                onSuccess = { _realNameLoading.value = false },
                onError = { message -> _realNameLoading.value = false; L.e("SETTINGS: Real name status load failed: $message") }
            )
        }
    }

    fun verifyRealName(
        realName: String,
        idCard: String,
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Each call starts its own coroutine with no guard, so overlapping calls share one loading
        // flag and the first to finish clears it.
        viewModelScope.launch {
            authRepository.verifyRealName(realName, idCard).collect { result ->
                when (result) {
                    is Resource.Loading -> _realNameLoading.value = true
                    is Resource.Success -> {
                        _realNameLoading.value = false
                        onSuccess("实名认证成功")
                        // Reload after the flag is cleared, so the refresh sets realNameLoading
                        // back to true while it runs; the screen sees the status update through
                        // realNameStatus.
                        loadRealNameStatus()
                    }
                    is Resource.Error -> {
                        _realNameLoading.value = false
                        // A null error message falls back to a fixed text, so onError always
                        // receives a non-null string.
                        onError(result.message ?: "实名认证失败，请稍后重试")
                    }
                }
            }
        }
    }

    /**
     * The result goes back to the caller; this ViewModel keeps no copy of the state, and
     * buglyDiagnosticsEnabled comes from the initializer.
     */
    fun setBuglyDiagnosticsEnabled(enabled: Boolean): BuglyDiagnosticsChangeResult {
        return buglyInitializer.setDiagnosticsEnabled(enabled)
    }

    fun loadPrivacySettings() {
        viewModelScope.launch {
            // As with real-name status, success only clears privacyLoading; nothing in this call
            // writes _privacySettings.
            securityRepository.getPrivacySettings().collectResource(
                onLoading = { _privacyLoading.value = true },
                onSuccess = { _privacyLoading.value = false },
                onError = { message -> _privacyLoading.value = false; L.e("SETTINGS: Privacy load failed: $message") }
            )
        }
    }

}
