package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.AuthRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.TeenModeManager
import com.example.ppim.util.collectResource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val teenModeManager: TeenModeManager
) : ViewModel() {

    // ==================== 手机号绑定 ====================

    private val _phoneBindState = MutableStateFlow(PhoneBindState())
    val phoneBindState: StateFlow<PhoneBindState> = _phoneBindState.asStateFlow()

    private var phoneCountdownJob: Job? = null

    fun bindPhone(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // Snapshot taken before launching, so the request and the fallback below use the input as
        // it was at call time, not edits made while it runs.
        val s = _phoneBindState.value
        if (s.phone.isBlank() || s.smsCode.isBlank()) {
            // Validation fails locally and no request is made.
            _phoneBindState.value = s.copy(error = "请填写完整信息")
            return
        }

        viewModelScope.launch {
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)

            authRepository.bindPhone(s.phone, s.smsCode).collect { resource ->
                when (resource) {
                    is Resource.Loading -> {
                        _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
                    }
                    is Resource.Success -> {
                        // Falls back to the submitted number when the response has no data or no
                        // phone.
                        val phone = resource.data?.phone ?: s.phone
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            current = phone,
                            isSuccess = true,
                            error = null,
                            phone = s.phone
                        )
                        // State is updated before the callback, so observers already see the bound
                        // number.
                        onSuccess(phone)
                    }
                    is Resource.Error -> {
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            error = resource.message
                        )
                        onError(resource.message)
                    }
                }
            }
        }
    }

    fun changePhoneStep1(
        onSuccess: (String) -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Step 1 only verifies the code; the new number is not checked until step 2.
        val s = _phoneBindState.value
        if (s.smsCode.isBlank()) {
            _phoneBindState.value = s.copy(error = "请输入验证码")
            return
        }

        viewModelScope.launch {
            // Set here too, so the UI shows loading even if the flow never emits a loading state.
            _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
            authRepository.changePhoneStep1(s.smsCode).collectResource(
                {
                    _phoneBindState.value = _phoneBindState.value.copy(isLoading = true)
                },
                { token ->
                    _phoneBindState.value = _phoneBindState.value.copy(
                        isLoading = false,
                        changeToken = token,
                        error = null,
                        smsCode = ""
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
        val s = _phoneBindState.value
        // The change token comes from step 1, so step 2 cannot run before step 1 succeeds.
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
                        // Falls back to the new number that was submitted when the response
                        // carries none.
                        val phone = resource.data?.phone ?: s.newPhone
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            current = phone,
                            isSuccess = true,
                            error = null
                        )
                        onSuccess(phone)
                    }
                    is Resource.Error -> {
                        _phoneBindState.value = _phoneBindState.value.copy(
                            isLoading = false,
                            error = resource.message
                        )
                        onError(resource.message)
                    }
                }
            }
        }
    }

    fun resetPhoneBindState() {
        // Cancel first, or the running countdown would keep writing its value into the fresh
        // state.
        phoneCountdownJob?.cancel()
        _phoneBindState.value = PhoneBindState()
    }

    fun clearPhoneBindError() {
        _phoneBindState.value = _phoneBindState.value.copy(error = null)
    }

    private fun startPhoneCountdown() {
        // Only one countdown may run; a second loop would interleave values with the first.
        phoneCountdownJob?.cancel()
        phoneCountdownJob = viewModelScope.launch {
            // Emits 60 down to 1, one per second, then 0 once finished, about 60 seconds in all.
            for (i in 60 downTo 1) {
                _phoneBindState.value = _phoneBindState.value.copy(countdown = i)
                delay(1000)
            }
            _phoneBindState.value = _phoneBindState.value.copy(countdown = 0)
        }
    }

    // ==================== 青少年模式 ====================

    private val _teenModeState = MutableStateFlow(TeenModeState())
    val teenModeState: StateFlow<TeenModeState> = _teenModeState.asStateFlow()

    val teenMode = teenModeManager.teenMode

    private val _teenModeLoading = MutableStateFlow(false)
    val teenModeLoading: StateFlow<Boolean> = _teenModeLoading.asStateFlow()

    fun loadTeenMode() {
        viewModelScope.launch {
            authRepository.getTeenMode().collectResource(
                {
                    _teenModeLoading.value = true
                },
                {
                    _teenModeLoading.value = false
                },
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
            // Set by hand because Loading emissions are ignored below.
            _teenModeLoading.value = true
            authRepository.setTeenMode(true).collect { resource ->
                when (resource) {
                    is Resource.Loading -> Unit
                    is Resource.Success -> {
                        _teenModeLoading.value = false
                        // Only serverEnabled changes; other teen-mode fields are kept.
                        _teenModeState.value = _teenModeState.value.copy(serverEnabled = true)
                        onSuccess("青少年模式已开启")
                    }
                    is Resource.Error -> {
                        _teenModeLoading.value = false
                        onError(resource.message)
                    }
                }
            }
        }
    }

}
