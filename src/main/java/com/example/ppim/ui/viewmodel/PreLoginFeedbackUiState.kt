/*
 * Immutable feedback form state: description text, local-log opt-in, submission progress,
 * completion flag and optional error.
 */
package com.example.ppim.ui.viewmodel

data class PreLoginFeedbackUiState(
    val description: String = "",
    val allowLocalLogs: Boolean = false,
    val isSubmitting: Boolean = false,
    val submitted: Boolean = false,
    val error: String? = null
)
