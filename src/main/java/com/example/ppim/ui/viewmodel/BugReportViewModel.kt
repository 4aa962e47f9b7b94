/*
 * Keeps the bug-report form in private mutable flows, exposed read-only, and sends it through the
 * repository. The UI updates the description and the consent flag, then calls submit. The launched
 * coroutine raises submitting around the repository call and puts the result in either the success
 * or the error flow. After showing a result, the UI calls consumeSuccess or consumeError so it is
 * not shown again.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.BugReportRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class BugReportViewModel @Inject constructor(
    private val repository: BugReportRepository,
) : ViewModel() {

    private val _description = MutableStateFlow("")
    val description: StateFlow<String> = _description.asStateFlow()

    private val _allowSendLog = MutableStateFlow(false)
    val allowSendLog: StateFlow<Boolean> = _allowSendLog.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _submitSuccess = MutableStateFlow<String?>(null)
    val submitSuccess: StateFlow<String?> = _submitSuccess.asStateFlow()

    private val _submitError = MutableStateFlow<String?>(null)
    val submitError: StateFlow<String?> = _submitError.asStateFlow()

    fun updateDescription(text: String) {
        _description.value = text
    }

    fun setAllowSendLog(value: Boolean) {
        _allowSendLog.value = value
    }

    fun canSubmit(): Boolean {
        // Text made only of whitespace counts as empty, and the submitting check stops a second
        // send while one is running.
        return _description.value.trim().isNotEmpty() &&
            _allowSendLog.value &&
            !_submitting.value
    }

    fun submit() {
        if (!canSubmit()) return
        viewModelScope.launch {
            _submitting.value = true
            // The trimmed text is sent, the same value canSubmit checked.
            val result = repository.submitBugReport(_description.value.trim())
            _submitting.value = false
            // A failure with no message falls back to a fixed Chinese prompt.
            result.onSuccess { message ->
                _submitSuccess.value = message
            }.onFailure { ex ->
                _submitError.value = ex.message ?: "提交失败,请稍后重试"
            }
        }
    }

    /**
     * After a success the form is cleared too, ready for a new report.
     */
    fun consumeSuccess() {
        _submitSuccess.value = null
        _description.value = ""
        _allowSendLog.value = false
    }

    fun consumeError() {
        _submitError.value = null
    }

    /**
     * Clears the form and both result flows but leaves submitting unchanged.
     */
    fun reset() {
        _description.value = ""
        _allowSendLog.value = false
        _submitSuccess.value = null
        _submitError.value = null
    }
}
