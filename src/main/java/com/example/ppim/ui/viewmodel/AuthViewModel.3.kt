package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.ui.components.isValidPhoneNumber
import com.example.ppim.util.collectResource
import com.example.ppim.util.collectResourceWithCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    private val _registerUiState = MutableStateFlow(RegisterUiState())
    private var registerCaptchaJob: Job? = null
    private var registerSmsJob: Job? = null

    fun loadRegisterCaptcha() {
        // Cancelling the earlier load keeps a late response from overwriting a newer captcha key
        // and image.
        registerCaptchaJob?.cancel()
        registerCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _registerUiState.value = _registerUiState.value.copy(
                        token = data.tempToken,
                        captchaImage = data.captcha,
                        captchaKey = data.key,
                        captchaEnabled = data.needCaptcha,
                        captchaCode = "",
                        error = null
                    )
                    if (!data.needCaptcha) {
                        // With no captcha required, the flow advances at once, without the user
                        // submitting a code.
                        advanceAfterRegisterCaptcha()
                    }
                },
                onError = { message ->
                    _registerUiState.value = _registerUiState.value.copy(
                        error = message
                    )
                }
            )
        }
    }

    fun verifyRegisterCaptcha() {
        // The request below uses this snapshot, so later edits to the state do not change the
        // values sent.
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
            _registerUiState.value = _registerUiState.value.copy(verifyingCaptcha = true, error = null)
            authRepository.verifyRegisterCaptcha(
                currentState.registerToken,
                currentState.captchaKey,
                currentState.captchaCode
            ).collectResourceWithCode(
                onLoading = {
                    _registerUiState.value = _registerUiState.value.copy(
                        verifyingCaptcha = true
                    )
                },
                onSuccess = {
                    advanceAfterRegisterCaptcha()
                },
                onError = { message, errorCode ->
                    if (isExpiredRegistrationSession(errorCode)) {
                        // An expired session restarts the whole registration instead of only
                        // reloading the captcha.
                        resetExpiredRegistration(message)
                    } else {
                        _registerUiState.value = _registerUiState.value.copy(
                            verifyingCaptcha = false,
                            error = message
                        )
                        // A new captcha is loaded after a failed check, so the next attempt gets a
                        // new key and image.
                        loadRegisterCaptcha()
                    }
                }
            )
        }
    }

    /**
     * Reached both after a successful captcha check and when no captcha is needed.
     */
    private fun advanceAfterRegisterCaptcha() {
        val currentState = _registerUiState.value
        if (currentState.requireRealName) {
            // Move on to the real-name step
            _registerUiState.value = currentState.copy(
                step = 3,
                verifyingCaptcha = false
            )
            return
        }
        // Without a real-name step, registration completes directly. The completion callback is
        // ignored.
        completeRegister { }
    }

    fun showRegisterCaptchaDialog() {
        val currentState = normalizeRegisterInputForSubmission()
        // An invalid phone number stops the dialog from opening and shows a field error instead.
        if (!isValidPhoneNumber(currentState.phone)) {
            _registerUiState.value = currentState.copy(
                phoneError = "请输入正确的手机号",
                error = null
            )
            return
        }
        // Clearing the old image, key and code means the dialog shows no stale captcha until the
        // new load succeeds.
        _registerUiState.value = _registerUiState.value.copy(
            showSmsCaptchaDialog = true,
            smsCaptchaImage = "",
            smsCaptchaKey = "",
            smsCaptchaCode = ""
        )
        loadSmsCaptchaForRegister()
    }

    fun hideRegisterCaptchaDialog() {
        // Cancelling here keeps a pending captcha load from reopening the dialog, because that
        // load's success handler sets showSmsCaptchaDialog back to true.
        registerCaptchaJob?.cancel()
        _registerUiState.value = _registerUiState.value.copy(
            showSmsCaptchaDialog = false
        )
    }

    private fun loadSmsCaptchaForRegister() {
        // This shares registerCaptchaJob with loadRegisterCaptcha, so starting either load cancels
        // a pending load of the other.
        registerCaptchaJob?.cancel()
        registerCaptchaJob = viewModelScope.launch {
            authRepository.getImageCaptcha().collectResource(
                onSuccess = { data ->
                    _registerUiState.value = _registerUiState.value.copy(
                        showSmsCaptchaDialog = true,
                        smsCaptchaImage = data.captcha,
                        smsCaptchaKey = data.key,
                        registerToken = data.tempToken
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

    fun sendRegisterSms() {
        val currentState = normalizeRegisterInputForSubmission()
        if (currentState.phone.isBlank() || currentState.smsCaptchaKey.isBlank() || currentState.smsCaptchaCode.isBlank()) {
            _registerUiState.value = currentState.copy(error = "请填写完整信息")
            return
        }
        // Only one send request runs at a time, and a newer tap replaces the older one.
        registerSmsJob?.cancel()
        registerSmsJob = viewModelScope.launch {
            _registerUiState.value = _registerUiState.value.copy(sendingSms = true)
            authRepository.sendSmsCaptcha(
                currentState.phone,
                currentState.smsCaptchaKey,
                currentState.smsCaptchaCode,
                "register"
            ).collectResource(
                onSuccess = { payload ->
                    _registerUiState.value = _registerUiState.value.copy(
                        sendingSms = false,
                        codeSent = true,
                        registerToken = payload.tempToken,
                        showSmsCaptchaDialog = false,
                        smsCaptchaCode = "",
                        error = null
                    )
                    startSmsCountdown()
                },
                onError = { message ->
                    _registerUiState.value = _registerUiState.value.copy(
                        sendingSms = false,
                        error = message
                    )
                    loadSmsCaptchaForRegister()
                }
            )
        }
    }
}
