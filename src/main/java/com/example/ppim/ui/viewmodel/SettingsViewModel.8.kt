package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    private var phoneCountdownJob: Job? = null

    private var securityCountdownJob: Job? = null

    private val _teenModeLoading = MutableStateFlow(false)

    private val _teenModeState = MutableStateFlow(TeenModeState())
    /**
     * 关闭青少年模式
     */
    fun disableTeenMode(smsCode: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            _teenModeLoading.value = true
            // Only Success and Error end loading; other results leave it as is.
            authRepository.setTeenMode(enabled = false, smsCode = smsCode).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        _teenModeLoading.value = false
                        // Falls back to a fixed text when the server sends no message.
                        onSuccess(result.message ?: "青少年模式已关闭")
                    }
                    is Resource.Error -> {
                        _teenModeLoading.value = false
                        onError(result.message)
                    }
                    else -> {}
                }
            }
        }
    }


    fun loadTeenModeCaptcha() {
        viewModelScope.launch {
            val imgFlow = authRepository.getImageCaptcha()
            collectResource(
                flow = imgFlow,
                onSuccess = { captcha ->
                    _teenModeState.value = _teenModeState.value.copy(
                        loading = false,
                        captchaImage = captcha.captchaImage,
                        captchaKey = captcha.captchaKey,
                        captchaCode = "",
                        smsCode = ""
                    )
                },
                onError = { msg ->
                    _teenModeState.value = _teenModeState.value.copy(message = msg)
                }
            )
        }
    }

    fun sendTeenModeSms(onSuccess: (String) -> Unit = {}) {
        // Snapshot taken before launching; the request uses these captcha values even if the
        // fields change meanwhile.
        val state = _teenModeState.value
        if (state.captchaKey.isBlank() || state.captchaCode.isBlank()) {
            _teenModeState.value = state.copy(message = "请填写验证码")
            return
        }
        viewModelScope.launch {
            _teenModeState.value = _teenModeState.value.copy(sending = true)
            val smsFlow = authRepository.sendSmsToBound(
                captchaKey = state.captchaKey,
                captchaCode = state.captchaCode,
                type = "teen"
            )
            collectResource(
                flow = smsFlow,
                onSuccess = {
                    _teenModeState.value = _teenModeState.value.copy(sending = false)
                    onSuccess("验证码已发送")
                    _teenModeState.value = _teenModeState.value.copy(countdown = 60)
                    startTeenModeCountdown()
                },
                onError = { msg ->
                    val isRateLimited = msg.contains("频繁")
                    _teenModeState.value = _teenModeState.value.copy(sending = false, message = msg)
                    if (isRateLimited) {
                        // A rate-limit reply still starts the 60-second countdown so the user
                        // waits before retrying.
                        _teenModeState.value = _teenModeState.value.copy(countdown = 60)
                        startTeenModeCountdown()
                    } else {
                        // Any other error fetches a new captcha, which clears captchaCode and
                        // smsCode.
                        loadTeenModeCaptcha()
                    }
                }
            )
        }
    }

    fun updateTeenModeField(captchaCode: String? = null, smsCode: String? = null) {
        // A null argument keeps the current value; any edit clears the shown message.
        _teenModeState.value = _teenModeState.value.copy(
            captchaCode = captchaCode ?: _teenModeState.value.captchaCode,
            smsCode = smsCode ?: _teenModeState.value.smsCode,
            message = null
        )
    }

    fun resetTeenModeState() {
        // Cancels the countdown before the reset; otherwise the running loop would keep writing
        // countdown into the fresh state.
        teenModeCountdownJob?.cancel()
        _teenModeState.value = TeenModeState()
    }

    private var teenModeCountdownJob: Job? = null

    private fun startTeenModeCountdown() {
        // Cancels any running countdown first, so two loops never write countdown at once.
        teenModeCountdownJob?.cancel()
        teenModeCountdownJob = viewModelScope.launch {
            // Counts 60 down to 1 at one-second steps, then sets 0, so the UI sees 60, 59, … 1, 0
            // over about 60 seconds.
            for (i in 60 downTo 1) {
                _teenModeState.value = _teenModeState.value.copy(countdown = i)
                delay(1000)
            }
            _teenModeState.value = _teenModeState.value.copy(countdown = 0)
        }
    }

    override fun onCleared() {
        super.onCleared()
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
}
