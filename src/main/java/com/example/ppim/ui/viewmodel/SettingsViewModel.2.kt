package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.remote.dto.DeleteSecurityQuestionsRequest
import com.example.ppim.data.remote.dto.SecurityQuestionItemDto
import com.example.ppim.data.remote.dto.SecurityQuestionsStatusDto
import com.example.ppim.data.remote.dto.SetupSecurityQuestionsRequest
import com.example.ppim.data.repository.SecurityRepository
import com.example.ppim.data.repository.UserRepository
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.collectResource
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every operation runs in viewModelScope, so work still running is cancelled when the ViewModel is
 * cleared.
 */
class SettingsViewModel : ViewModel() {

    // ==================== 安全验证状态 ====================
    private val securityRepository: SecurityRepository
    private val userRepository: UserRepository
    private val securityQuestions: StateFlow<SecurityQuestionsStatusDto?>
    private val _securityQuestionsLoading: MutableStateFlow<Boolean>
    private val securityQuestionsLoading: StateFlow<Boolean>
    private val _securityVerifyState: MutableStateFlow<SecurityVerifyState>

    /**
     * 保存隐私设置
     */
    fun savePrivacySettings(
        settings: Map<String, Any>,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Loading emissions are ignored. A callback fires once for each Success or Error the
            // flow emits.
            securityRepository.setPrivacySettings(settings).collect { resource ->
                when (resource) {
                    is Resource.Success -> onSuccess("保存成功")
                    is Resource.Error -> onError(resource.message)
                    is Resource.Loading -> {}
                }
            }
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
        viewModelScope.launch {
            securityRepository.changePassword(oldPassword, newPassword).collect { resource ->
                when (resource) {
                    is Resource.Success -> onSuccess("密码修改成功")
                    is Resource.Error -> onError(resource.message)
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
        viewModelScope.launch {
            // Clear any earlier actionError so an old message does not show while this attempt
            // runs.
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isPerformingAction = true, actionError = null
            )
            val result = userRepository.deactivateAccount(code, password)
            // If the coroutine was cancelled while the call was running, such as when the
            // ViewModel is cleared, stop here so that neither state nor callbacks are touched.
            if (!isActive) return@launch
            // The busy flag is cleared before either callback runs, so callbacks see an idle
            // state.
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isPerformingAction = false
            )
            result.onSuccess { onSuccess() }
                .onFailure {
                    // Fall back to a fixed message when the failure carries none. The same text
                    // goes into actionError and to onError.
                    val msg = it.message ?: "注销失败"
                    _securityVerifyState.value = _securityVerifyState.value.copy(actionError = msg)
                    onError(msg)
                }
        }
    }

    // ==================== 安全问题方法 ====================

    fun getSecurityQuestions(): StateFlow<SecurityQuestionsStatusDto?> = securityQuestions

    fun getSecurityQuestionsLoading(): StateFlow<Boolean> = securityQuestionsLoading

    fun loadSecurityQuestions() {
        viewModelScope.launch {
            // The loading flag goes true on Loading and back to false on both outcomes. On error,
            // the questions loaded earlier are kept.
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
        viewModelScope.launch {
            // As in deactivateAccount, mark busy and drop the previous error before the request.
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isPerformingAction = true, actionError = null
            )
            securityRepository.setupSecurityQuestions(
                SetupSecurityQuestionsRequest(smsCode, password, questions)
            ).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        _securityVerifyState.value = _securityVerifyState.value.copy(
                            isPerformingAction = false
                        )
                        onSuccess("设置成功")
                        // The refresh runs in its own coroutine, so onSuccess above fires before
                        // the new status arrives.
                        loadSecurityQuestions()
                    }
                    is Resource.Error -> {
                        _securityVerifyState.value = _securityVerifyState.value.copy(actionError = resource.message)
                        onError(resource.message)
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
        viewModelScope.launch {
            _securityVerifyState.value = _securityVerifyState.value.copy(
                isPerformingAction = true, actionError = null
            )
            securityRepository.deleteSecurityQuestions(
                DeleteSecurityQuestionsRequest(smsCode, password)
            ).collect { resource ->
                when (resource) {
                    is Resource.Success -> {
                        _securityVerifyState.value = _securityVerifyState.value.copy(
                            isPerformingAction = false
                        )
                        onSuccess("删除成功")
                        // As in setup, the refresh starts only after onSuccess has returned.
                        loadSecurityQuestions() // 刷新
                    }
                    is Resource.Error -> {
                        _securityVerifyState.value = _securityVerifyState.value.copy(actionError = resource.message)
                        onError(resource.message)
                    }
                    else -> {}
                }
            }
        }
    }

}
