/*
 * Keeps the feedback form in one StateFlow that the UI observes, replacing it with a modified copy
 * on every change. submit validates the description first, then calls the repository inside
 * viewModelScope. isSubmitting is set before the call and cleared on both success and failure.
 * consumeError clears a shown error, and consumeSubmitted resets the whole form to its defaults.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.PreLoginFeedbackRepository
import com.example.ppim.data.repository.validatePreLoginFeedbackDescription
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PreLoginFeedbackViewModel @Inject constructor(
    private val repository: PreLoginFeedbackRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(PreLoginFeedbackUiState())
    val uiState: StateFlow<PreLoginFeedbackUiState> = _uiState.asStateFlow()

    fun updateDescription(value: String) {
        _uiState.value = _uiState.value.copy(description = value, error = null)
    }

    fun setAllowLocalLogs(value: Boolean) {
        _uiState.value = _uiState.value.copy(allowLocalLogs = value)
    }

    fun submit() {
        // Validation runs before the isSubmitting check, so an invalid description shows an error
        // even while a request is pending. The value returned by validation, not the raw text, is
        // what gets sent.
        val description = validatePreLoginFeedbackDescription(_uiState.value.description).getOrElse { t ->
            _uiState.value = _uiState.value.copy(error = t.message ?: "请填写问题描述")
            return
        }
        // Stops a second request while a launched one still has isSubmitting set.
        if (_uiState.value.isSubmitting) return

        viewModelScope.launch {
            val allowLocalLogs = _uiState.value.allowLocalLogs
            _uiState.value = _uiState.value.copy(isSubmitting = true, error = null)
            repository.submit(description = description, includeLocalLogs = allowLocalLogs)
                .onSuccess {
                    _uiState.value = _uiState.value.copy(
                        isSubmitting = false,
                        submitted = true
                    )
                }
                .onFailure { t ->
                    _uiState.value = _uiState.value.copy(
                        isSubmitting = false,
                        error = t.message ?: "提交失败，请稍后重试"
                    )
                }
        }
    }

    fun consumeError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun consumeSubmitted() {
        // Replaces the state entirely, so the description and log opt-in are cleared as well as
        // submitted.
        _uiState.value = PreLoginFeedbackUiState()
    }
}
