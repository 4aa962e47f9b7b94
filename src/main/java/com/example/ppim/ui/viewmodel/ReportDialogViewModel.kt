/*
 * Sends a report for a dialog through ChatRepository and exposes an isSubmitting flag for the UI.
 * The outcome goes back through the onSuccess and onError callbacks rather than through state.
 */
package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.ppim.data.repository.ChatRepository
import com.example.ppim.ui.components.ReportTarget
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ReportDialogViewModel @Inject constructor(
    private val chatRepository: ChatRepository
) : ViewModel() {

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    fun submitReport(
        target: ReportTarget,
        reason: Int,
        description: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Returns early while a previous submission is still marked as in flight.
        if (_isSubmitting.value) return
        viewModelScope.launch {
            _isSubmitting.value = true
            try {
                chatRepository.submitReport(
                    target.reportType,
                    target.targetId,
                    reason,
                    description
                )
                onSuccess()
            } catch (e: Exception) {
                // When an exception has no message, its class name is passed instead, so onError
                // always gets a non-null string.
                onError(e.message ?: e.javaClass.simpleName)
            } finally {
                // Clears the flag after both success and failure, so the dialog can submit again.
                _isSubmitting.value = false
            }
        }
    }
}
