package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.DisableLoginProtectionRequest
import com.example.ppim.data.remote.dto.LoginProtectionDto
import com.example.ppim.data.remote.dto.TrustedDeviceDto
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the login-protection and trusted-device screen state. Actions report their outcome through
 * callbacks, and loads report theirs through StateFlows.
 */
class SettingsViewModel(
    private val securityRepository: SecurityRepository,
) : ViewModel() {

    /** Текущий statut защиты входа */
    private val _loginProtection = MutableStateFlow<LoginProtectionDto?>(null)
    /**
     * This is null until the first successful load.
     */
    val loginProtection: StateFlow<LoginProtectionDto?> = _loginProtection.asStateFlow()

    private val _loginProtectionLoading = MutableStateFlow(false)
    val loginProtectionLoading: StateFlow<Boolean> = _loginProtectionLoading.asStateFlow()

    /** Список доверенных устройств */
    private val _trustedDevices = MutableStateFlow<List<TrustedDeviceDto>>(emptyList())
    /**
     * This is empty until the first successful load. A failed load keeps the previous list.
     */
    val trustedDevices: StateFlow<List<TrustedDeviceDto>> = _trustedDevices.asStateFlow()

    private val _trustedDevicesLoading = MutableStateFlow(false)
    val trustedDevicesLoading: StateFlow<Boolean> = _trustedDevicesLoading.asStateFlow()

    /** Состояние верификации (флоу с кодом/паролем) */
    private val _securityVerifyState = MutableStateFlow(
        SecurityVerifyState(),
    )
    val securityVerifyState: StateFlow<SecurityVerifyState> = _securityVerifyState.asStateFlow()

    /**
     * Загружает statut защиты входа.
     */
    fun loadLoginProtection() {
        viewModelScope.launch {
            // The loading flag is reset on both success and error. A failure keeps the last loaded
            // protection value.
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
        viewModelScope.launch {
            // Loading results fall into the empty else branch, so this action exposes no progress
            // flag of its own.
            securityRepository.enableLoginProtection().collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // loadLoginProtection starts its own coroutine, so onSuccess runs before
                        // the refreshed status arrives.
                        loadLoginProtection()
                        onSuccess("Защита входа включена")
                    }
                    is Resource.Error -> {
                        onError(result.message)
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
        viewModelScope.launch {
            // Any earlier error is cleared before the request, so a retry does not show a stale
            // message while verification is running.
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isVerifying = true,
                errorMessage = null,
            )
            securityRepository.disableLoginProtection(
                DisableLoginProtectionRequest(smsCode = smsCode, password = password),
            ).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // On success the whole verification state goes back to its defaults,
                        // dropping any partial input state.
                        _securityVerifyState.value = SecurityVerifyState()
                        loadLoginProtection()
                        onSuccess("Защита входа отключена")
                    }
                    is Resource.Error -> {
                        // Only isVerifying is cleared here. The message goes to onError, and
                        // errorMessage stays null as it was set before the request.
                        _securityVerifyState.value = _securityVerifyState.value.copy(isVerifying = false)
                        onError(result.message)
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
        viewModelScope.launch {
            collectResource(
                flow = securityRepository.getTrustedDevices(),
                onLoading = { _trustedDevicesLoading.value = true },
                onSuccess = { devices ->
                    _trustedDevices.value = devices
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
        viewModelScope.launch {
            securityRepository.addTrustedDevice(deviceKey).collect { result ->
                when (result) {
                    is Resource.Success -> {
                        // The trusted-device list is neither reloaded nor changed here. It stays
                        // as it was until loadTrustedDevices runs again.
                        onSuccess("Устройство добавлено как доверенное")
                    }
                    is Resource.Error -> {
                        onError(result.message)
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
                        // server. The key given to the repository is compared with
                        // deviceFingerprint, so entries whose fingerprint differs from deviceKey
                        // stay in the list.
                        _trustedDevices.value = _trustedDevices.value.filter {
                            it.deviceFingerprint != deviceKey
                        }
                        onSuccess("Устройство удалено из доверенных")
                    }
                    is Resource.Error -> {
                        onError(result.message)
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
                        // The list is cleared locally on success instead of being fetched again.
                        _trustedDevices.value = emptyList()
                        onSuccess("Все доверенные устройства удалены")
                    }
                    is Resource.Error -> {
                        onError(result.message)
                    }
                    else -> {}
                }
            }
        }
    }

}
