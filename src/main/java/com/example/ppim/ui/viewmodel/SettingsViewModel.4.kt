package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val authRepository: AuthRepository,
    private val securityRepository: SecurityRepository
) : ViewModel() {

    // ===== Security verification =====

    private val _securityVerifyState = MutableStateFlow(SecurityVerifyState())
    val securityVerifyState: StateFlow<SecurityVerifyState> = _securityVerifyState.asStateFlow()
    private var securityCountdownJob: Job? = null

    /**
     * Load captcha for security verification
     */
    fun loadSecurityCaptcha() {
        viewModelScope.launch {
            // A new captcha resets the typed codes and password, so input entered against the
            // previous image is never paired with the new key. On error the existing fields are
            // kept.
            authRepository.getImageCaptcha()
                .collectResource(
                    onSuccess = { response ->
                        _securityVerifyState.value = _securityVerifyState.value.copy(
                            captchaKey = response.captchaKey,
                            captchaImage = response.imageData,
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
        // The state is read once before launching, so the request uses the captcha values present
        // at tap time, even if the user edits the fields while the call is in flight.
        val currentState = _securityVerifyState.value
        // Both checks must pass before any network call. A blank key means no captcha has loaded
        // yet.
        if (currentState.captchaKey.isBlank() || currentState.captchaCode.isBlank()) {
            _securityVerifyState.value = currentState.copy(error = "请填写验证码")
            return
        }

        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSmsSending = true,
                error = null
            )
            // On success the resend countdown starts. On failure a fresh captcha is fetched, and
            // once that loads, the entered captcha code, SMS code and password are cleared as
            // well.
            securityRepository.sendSmsToBoundForSecurity(
                captchaKey = currentState.captchaKey,
                captchaCode = currentState.captchaCode
            ).collectResource(
                onSuccess = { response ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSmsSending = false,
                        smsSent = true
                    )
                    startSecurityCountdown()
                    onSuccess(response.phone)
                },
                onError = { message ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSmsSending = false,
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
        // A null argument keeps the current value, while an empty string clears it. Any edit also
        // clears the shown error.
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
        _securityVerifyState.value = _securityVerifyState.value.copy(error = error)
    }

    /**
     * Reset security verification state
     */
    fun resetSecurityVerifyState() {
        // The countdown is cancelled first. Otherwise its loop would keep writing countdownSeconds
        // into the fresh state.
        securityCountdownJob?.cancel()
        _securityVerifyState.value = SecurityVerifyState()
    }

    // Counts the 60-second resend timer down to zero, one second at a time
    private fun startSecurityCountdown() {
        // Cancelling any running timer keeps two loops from interleaving writes to
        // countdownSeconds when SMS is sent again.
        securityCountdownJob?.cancel()
        securityCountdownJob = viewModelScope.launch {
            // This publishes 60, 59, … 1, one second apart, then 0 at the end, so the timer reads
            // zero about 60 seconds after sending.
            for (i in 60 downTo 1) {
                _securityVerifyState.value = _securityVerifyState.value.copy(
                    countdownSeconds = i
                )
                delay(1000)
            }
            _securityVerifyState.value = _securityVerifyState.value.copy(
                countdownSeconds = 0
            )
        }
    }

    private val _phoneBindState = MutableStateFlow(PhoneBindState())
    suspend fun fetchCaptchaImage(): com.example.ppim.data.remote.dto.ImageCaptchaResponse? {
        var result: com.example.ppim.data.remote.dto.ImageCaptchaResponse? = null
        // This suspends until the flow completes. Each Success overwrites the result, so the last
        // one wins. The result stays null if the flow never emits Success.
        authRepository.getImageCaptcha().collect { resource ->
            if (resource is Resource.Success) {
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
        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isSmsSending = true,
                error = null
            )
            // Unlike sendSecuritySms, this does no blank check and does not reload the captcha on
            // failure. The caller decides what to do through onError.
            securityRepository.sendSmsToBoundForSecurity(
                captchaKey = captchaKey,
                captchaCode = captchaCode
            ).collectResource(
                onSuccess = { response ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSmsSending = false,
                        smsSent = true
                    )
                    startSecurityCountdown()
                    onSuccess(response.phone)
                },
                onError = { message ->
                    _securityVerifyState.value = _securityVerifyState.value.copy(
                        isSmsSending = false,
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
        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(
                isLoading = true,
                error = null
            )
            authRepository.sendSmsToBound(
                captchaKey = captchaKey,
                captchaCode = captchaCode,
                scene = "change"
            ).collectResource(
                onSuccess = { response ->
                    onSuccess(response.phone)
                },
                onError = { message ->
                    _phoneBindState.value = _phoneBindState.value.copy(
                        isLoading = false,
                        error = message
                    )
                }
            )
        }
    }
}
