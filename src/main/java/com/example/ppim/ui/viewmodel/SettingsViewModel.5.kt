/*
 * Holds security-related settings state as read-only StateFlows for the UI, each backed by a
 * private MutableStateFlow that only this view model writes. Each action launches in
 * viewModelScope and collects a repository flow of Resource values. Loading, Success and Error
 * results then update a loading flag, a list or PhoneBindState, and callers may also get onSuccess
 * or onError callbacks. Login sessions come from SecurityRepository, and login devices come from
 * it page by page through a stored cursor. Bind-phone SMS codes go through AuthRepository with the
 * "bind" purpose. Changing the auth log filter resets that list's paging state before loading
 * again.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.AuthLogDto
import com.example.ppim.data.remote.dto.LoginDeviceDto
import com.example.ppim.data.remote.dto.LoginSessionDto
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.RememberPasswordRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// ============================================================================
// 登录安全相关：会话 / 设备 / 登录日志
// ============================================================================

class SettingsViewModel : ViewModel() {
    private val userRepository = UserRepository()
    private val authRepository = AuthRepository()
    private val securityRepository = SecurityRepository()

    /**
     * Built from the DataStore of the context that RetrofitClient returns, so that context must be
     * available when this view model is constructed.
     */
    private val rememberPasswordRepository = RememberPasswordRepository(
        dataStore = com.example.ppim.network.RetrofitClient.getContext().dataStore
    )

    // ========== 修改密码验证码登录状态 ==========
    private val _codeLoginState = MutableStateFlow(ChangePasswordCodeLoginState())
    val codeLoginState: StateFlow<ChangePasswordCodeLoginState> = _codeLoginState.asStateFlow()

    // ========== 修改手机号状态 ==========
    private val _phoneBindState = MutableStateFlow(PhoneBindState())
    val phoneBindState: StateFlow<PhoneBindState> = _phoneBindState.asStateFlow()
    private val _savedPhone = MutableStateFlow<String?>(null)
    private val _smsExpiresAt = MutableStateFlow<Long?>(null)  // 验证码过期时间戳

    // ========== 页面级 session ==========
    private val _page1State = MutableStateFlow(SmsLoginPageState())
    val page1State: StateFlow<SmsLoginPageState> = _page1State.asStateFlow()
    /**
     * Plain var rather than a flow, so changes to it are not pushed to observers.
     */
    private var _page1SmsSessionId: String = ""

    // ========== 登录会话列表 ==========
    private val _sessions = MutableStateFlow<List<com.example.ppim.data.remote.dto.LoginSessionDto>>(emptyList())
    val sessions: StateFlow<List<com.example.ppim.data.remote.dto.LoginSessionDto>> = _sessions.asStateFlow()

    private val _sessionsLoading = MutableStateFlow(false)
    val sessionsLoading: StateFlow<Boolean> = _sessionsLoading.asStateFlow()


    // ========== Levels / Leaderboard ==========
    private val _levels = MutableStateFlow<List<com.example.ppim.data.remote.dto.LevelDto>>(emptyList())
    val levels: StateFlow<List<com.example.ppim.data.remote.dto.LevelDto>> = _levels.asStateFlow()
    private val _levelsLoading = MutableStateFlow(false)
    val levelsLoading: StateFlow<Boolean> = _levelsLoading.asStateFlow()

    private val _leaderboardTop = MutableStateFlow<List<com.example.ppim.data.remote.dto.LeaderboardEntryDto>>(emptyList())
    val leaderboardTop: StateFlow<List<com.example.ppim.data.remote.dto.LeaderboardEntryDto>> = _leaderboardTop.asStateFlow()
    private val _leaderboardLoading = MutableStateFlow(false)
    val leaderboardLoading: StateFlow<Boolean> = _leaderboardLoading.asStateFlow()

    private val _myRank = MutableStateFlow<com.example.ppim.data.remote.dto.LeaderboardEntryDto?>(null)
    val myRank: StateFlow<com.example.ppim.data.remote.dto.LeaderboardEntryDto?> = _myRank.asStateFlow()
    private val _myRankLoading = MutableStateFlow(false)
    val myRankLoading: StateFlow<Boolean> = _myRankLoading.asStateFlow()

    // ========== 登录设备列表 ==========
    private val _devices = MutableStateFlow<List<com.example.ppim.data.remote.dto.LoginDeviceDto>>(emptyList())
    val devices: StateFlow<List<com.example.ppim.data.remote.dto.LoginDeviceDto>> = _devices.asStateFlow()
    private val _devicesLoading = MutableStateFlow(false)
    val devicesLoading: StateFlow<Boolean> = _devicesLoading.asStateFlow()
    private val _devicesHasMore = MutableStateFlow(false)
    val devicesHasMore: StateFlow<Boolean> = _devicesHasMore.asStateFlow()
    /**
     * Set from next_cursor after every successful device load, and read only when loadDevices is
     * called with loadMore = true.
     */
    private var devicesNextCursor: Int? = null

    /**
     * 发送短信到新手机号（修改绑定手机号）
     */
    fun sendSmsToNewPhoneWithCaptcha(
        phone: String,
        captchaKey: String,
        captchaCode: String,
        onSuccess: (String?) -> Unit = {}
    ) {
        // isLoading is set and the old error cleared before collecting, so the Loading branch
        // below has nothing left to do.
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, errorMessage = null)
            authRepository.sendSmsCaptcha(phone, captchaKey, captchaCode, "bind")
                .collect { result ->
                    when (result) {
                        is Resource.Loading -> {}
                        is Resource.Success -> {
                            // The code sent to the new phone stores its session id in
                            // newSessionId, which keeps sessionId from the original-phone step
                            // intact.
                            _phoneBindState.value = _phoneBindState.value.copy(
                                isLoading = false,
                                countdown = result.data.countdown,
                                newSessionId = result.data.sms_session_id
                            )
                            onSuccess(result.data.sms_session_id)
                        }
                        is Resource.Error -> _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false, errorMessage = result.message
                        )
                    }
                }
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
        // The state is captured before launching, so the request uses the phone held at call time
        // even if state changes while it runs.
        val state = _phoneBindState.value
        if (state.phone.isBlank()) {
            // Only errorMessage is set here, and no request is made.
            _phoneBindState.value = state.copy(errorMessage = "请填写手机号")
            return
        }
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, errorMessage = null)
            // Same "bind" purpose as the new-phone send, but the target is the currently bound
            // phone from the state.
            authRepository.sendSmsCaptcha(state.phone, captchaKey, captchaCode, "bind")
                .collect { result ->
                    when (result) {
                        is Resource.Loading -> {}
                        is Resource.Success -> {
                            _phoneBindState.value = _phoneBindState.value.copy(
                                isLoading = false,
                                countdown = result.data.countdown,
                                sessionId = result.data.sms_session_id
                            )
                            onSuccess(result.data.sms_session_id)
                        }
                        is Resource.Error -> {
                            // The server text is rewritten when it mentions a code (识别码 or 验证码)
                            // together with 失效, e.g. "图形验证码已失效" becomes the refresh prompt. Other
                            // messages are shown unchanged.
                            var errorMsg = result.message
                            if ((errorMsg.contains("识别码") || errorMsg.contains("验证码")) && errorMsg.contains("失效")) {
                                errorMsg = "验证码已过期，请重新刷新验证码"
                            }
                            _phoneBindState.value = _phoneBindState.value.copy(
                                isLoading = false, errorMessage = errorMsg
                            )
                        }
                    }
                }
        }
    }

    /**
     * The loading flag is raised only when the flow emits Loading and is cleared in both outcomes.
     * On error the previous list is kept and the message is only logged.
     */
    fun loadSessions() {
        viewModelScope.launch {
            collectResource(
                flow = securityRepository.getLoginSessions(),
                onLoading = { _sessionsLoading.value = true },
                onSuccess = { response ->
                    _sessionsLoading.value = false
                    _sessions.value = response.sessions
                },
                onError = { msg ->
                    _sessionsLoading.value = false
                    L.e("SETTINGS: Sessions load failed: $msg")
                }
            )
        }
    }

    /**
     * On success the list is updated in place by dropping every entry with this sessionToken, so
     * no reload is needed. On error the list stays unchanged and only onError receives the
     * message.
     */
    fun revokeSession(token: String, onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            securityRepository.revokeSession(token).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // filterNot removes all entries matching the token, including duplicates.
                        // An unknown token leaves the list as it was.
                        _sessions.value = _sessions.value.filterNot { it.sessionToken == token }
                        onSuccess(null)
                    }
                    is Resource.Error -> onError(result.message)
                    is Resource.Loading -> {}
                }
            }
        }
    }

    fun revokeAllOtherSessions(onSuccess: (String?) -> Unit = {}, onError: (String) -> Unit = {}) {
        viewModelScope.launch {
            securityRepository.revokeOtherSessions().collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // 其余会话已下线，重新拉取列表
                        loadSessions()
                        // loadSessions starts its own coroutine and returns at once, so this
                        // callback can run before the refreshed list arrives.
                        onSuccess(null)
                    }
                    is Resource.Error -> onError(result.message)
                    is Resource.Loading -> {}
                }
            }
        }
    }


    /**
     * With loadMore = false the stored cursor is ignored and the first page replaces the list.
     * With loadMore = true the next page of 10 is appended.
     */
    fun loadDevices(loadMore: Boolean = false) {
        // Calls that arrive while the loading flag is set are dropped rather than queued.
        if (_devicesLoading.value) return
        // Example: a first load returns 10 devices with next_cursor 10 and has_more true. A later
        // loadDevices(true) sends offset 10 and appends the returned devices.
        val offset = if (loadMore) devicesNextCursor else null
        viewModelScope.launch {
            // A null devices field in the response is treated as an empty page. Errors keep the
            // current list and cursor and are only logged.
            collectResource(
                flow = securityRepository.getLoginDevices(10, offset),
                onLoading = { _devicesLoading.value = true },
                onSuccess = { response ->
                    _devicesLoading.value = false
                    val newDevices = response.devices ?: emptyList()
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


    // ========== 登录日志（分页 + 筛选） ==========
    data class AuthLogFilter(
        val event: String? = null,
        val status: String? = null,
        val sinceDays: Int? = null
    )

    /**
     * Auth log paging uses a cursor, a has-more flag and the filter below. setAuthLogsFilter
     * resets all of them together.
     */
    private val _authLogs = MutableStateFlow<List<com.example.ppim.data.remote.dto.AuthLogDto>>(emptyList())
    val authLogs: StateFlow<List<com.example.ppim.data.remote.dto.AuthLogDto>> = _authLogs.asStateFlow()
    private val _authLogsLoading = MutableStateFlow(false)
    val authLogsLoading: StateFlow<Boolean> = _authLogsLoading.asStateFlow()
    private var authLogsNextCursor: Int? = null
    /**
     * Starts as true, unlike the device flag, and is set back to true on every filter change.
     */
    private val _authLogsHasMore = MutableStateFlow(true)
    val authLogsHasMore: StateFlow<Boolean> = _authLogsHasMore.asStateFlow()
    /**
     * The default AuthLogFilter, with every field null, is the starting filter.
     */
    private val _authLogsFilter = MutableStateFlow(AuthLogFilter())
    val authLogsFilter: StateFlow<AuthLogFilter> = _authLogsFilter.asStateFlow()

    /**
     * AuthLogFilter is a data class, so the equality check compares event, status and sinceDays by
     * value. Setting an identical filter therefore neither clears the list nor reloads it.
     */
    fun setAuthLogsFilter(filter: AuthLogFilter) {
        if (_authLogsFilter.value == filter) return
        _authLogsFilter.value = filter
        // List, cursor and has-more are reset before loadAuthLogs(false), so the reload starts
        // from the first page under the new filter instead of appending to results from the old
        // one.
        _authLogs.value = emptyList()
        authLogsNextCursor = null
        _authLogsHasMore.value = true
        loadAuthLogs(false)
    }

}

/**
 * 修改密码功能的验证码登录状态
 */
data class ChangePasswordCodeLoginState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val maskedPhone: String = ""  // 脱敏后的手机号（前3后4）
)

/**
 * 修改绑定手机号状态
 */
data class PhoneBindState(
    val currentStep: Int = 1,          // 1:手机号不一致页, 2:原手机号验证, 3:输入新手机号, 4:新手机号验证, 5:完成
    val phone: String = "",            // 当前绑定的手机号（从用户资料获取）
    val maskedPhone: String = "",      // 脱敏手机号
    val newPhone: String = "",         // 新手机号
    val newMaskedPhone: String = "",   // 新手机号脱敏
    val sessionId: String = "",
    val newSessionId: String = "",
    val countdown: Int = 0,            // 发码倒计时
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val verificationCode: String = "",  // 页面级验证码
)
