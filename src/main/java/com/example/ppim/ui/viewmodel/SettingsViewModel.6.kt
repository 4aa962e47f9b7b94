package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.AuthLogDto
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 用户设置 ViewModel。
 */
class SettingsViewModel : ViewModel() {
    /**
     * Next-page cursor returned by the server. A null value makes the next request start from the
     * beginning.
     */
    private var authLogsNextCursor: Int? = null
    private val securityRepository = SecurityRepository()
    private val authRepository = AuthRepository()

    val authLogs: StateFlow<List<AuthLogDto>> = _authLogs

    private val _authLogsLoading = MutableStateFlow(false)

    private val _authLogsFilter = MutableStateFlow(AuthLogFilter())

    private val _phoneBindState = MutableStateFlow(PhoneBindState())

    val phoneBindState: StateFlow<PhoneBindState> = _phoneBindState
    /** 分页加载认证日志，每页 10 条；loadMore 为 true 时从上次的游标继续。 */
    fun loadAuthLogs(loadMore: Boolean = false) {
        // 已在加载中 → 忽略重复请求
        if (_authLogsLoading.value) return
        // A fresh load always passes a null offset, so the first page is fetched and the list is
        // replaced. Only loadMore resumes from the saved cursor.
        val offset = if (loadMore) authLogsNextCursor else null
        // The filter is read before launching, so changes made while the request is in flight do
        // not affect this page.
        val filter = _authLogsFilter.value
        viewModelScope.launch {
            securityRepository.getAuthLogs(
                10,
                offset,
                filter.result,
                filter.startTs,
                filter.endTs,
            ).collectResource(
                onLoading = { _authLogsLoading.value = true },
                onSuccess = { vo ->
                    val fresh = vo?.list ?: emptyList()
                    _authLogs.value = if (loadMore) _authLogs.value + fresh else fresh
                    authLogsNextCursor = vo?.nextCursor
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
        viewModelScope.launch {
            // A null response leaves the state unchanged. A missing image becomes "", and the old
            // typed code is cleared.
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { resp ->
                    if (resp == null) return@collectResource
                    _phoneBindState.value = _phoneBindState.value.copy(
                        captchaKey = resp.captchaKey,
                        captchaImage = resp.captchaBase64 ?: "",
                        captchaCode = "",
                    )
                },
                onError = { msg ->
                    _phoneBindState.value = _phoneBindState.value.copy(message = msg)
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
        // A null argument keeps the old value, so a field cannot be cleared with null; pass ""
        // instead. Any edit also clears the previous message.
        _phoneBindState.value = _phoneBindState.value.copy(
            phone = phone ?: _phoneBindState.value.phone,
            captchaCode = captchaCode ?: _phoneBindState.value.captchaCode,
            smsCode = smsCode ?: _phoneBindState.value.smsCode,
            newPhone = newPhone ?: _phoneBindState.value.newPhone,
            message = null,
        )
    }

    /** 向新绑定手机发送短信验证码。 */
    fun sendBindPhoneSms(onSuccess: (String) -> Unit = {}) {
        // The inputs are captured at call time, and the request uses these values even if fields
        // change afterwards.
        val state = _phoneBindState.value
        if (state.phone.isBlank() || state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _phoneBindState.value = state.copy(message = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            // This re-reads the current state instead of the snapshot, so edits made after the
            // check are not overwritten.
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, message = null)
            authRepository.sendSmsCaptcha(
                state.phone,
                state.captchaKey,
                state.captchaCode,
                "bind",
            ).collect { resp ->
                when (resp) {
                    is Resource.Success -> onSuccess(resp.data.captchaKey)
                    is Resource.Error -> {
                        _phoneBindState.value = _phoneBindState.value.copy(isLoading = false, message = resp.message)
                        // Any failure fetches a new image captcha, which also empties the typed
                        // code, so the next attempt uses a fresh key and code pair.
                        loadPhoneCaptcha()
                    }
                    is Resource.Loading -> { }
                }
            }
        }
    }

    /** 换手机：向已绑定号码发送验证码（不填新手机号）。 */
    fun sendSmsToBoundPhone(onSuccess: (String) -> Unit = {}) {
        val state = _phoneBindState.value
        if (state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _phoneBindState.value = state.copy(message = "请填写验证码")
            return
        }
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, message = null)
            // This flow uses "change" and sends no phone number. The server targets the number
            // already bound.
            authRepository.sendSmsToBound(
                state.captchaKey,
                state.captchaCode,
                "change",
            ).collectResource(
                onSuccess = { resp ->
                    if (resp == null) return@collectResource
                    onSuccess(resp.captchaKey)
                },
                onError = { msg ->
                    _phoneBindState.value = _phoneBindState.value.copy(isLoading = false, message = msg)
                    loadPhoneCaptcha()
                },
            )
        }
    }

    /** 换手机：向新手机号发送验证码。 */
    fun sendSmsToNewPhone(phone: String, onSuccess: (String) -> Unit = {}) {
        val state = _phoneBindState.value
        if (phone.isBlank() || state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _phoneBindState.value = state.copy(message = "请填写完整信息")
            return
        }
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true, message = null)
            // This uses the phone argument, not state.phone, with the "bind" purpose.
            authRepository.sendSmsCaptcha(
                phone,
                state.captchaKey,
                state.captchaCode,
                "bind",
            ).collect { resp ->
                when (resp) {
                    is Resource.Success -> onSuccess(resp.data.captchaKey)
                    is Resource.Error -> {
                        _phoneBindState.value = _phoneBindState.value.copy(isLoading = false, message = resp.message)
                        loadPhoneCaptcha()
                    }
                    is Resource.Loading -> { }
                }
            }
        }
    }

}
