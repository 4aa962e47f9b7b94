/*
 * Sealed set of profile display states, so a when over it must handle loading, content, not-found,
 * denied and error.
 */
package com.example.ppim.domain.profile

sealed interface ProfileUiState {

    data object Initializing : ProfileUiState

    data class Content(
        val profile: ProfileViewData,
        val access: ProfileAccessLevel,
        val verified: Boolean,
        val capabilities: ProfileCapabilities,
        val refreshing: Boolean = false
    ) : ProfileUiState

    data class NotFound(
        val message: String
    ) : ProfileUiState

    data class Denied(
        val message: String
    ) : ProfileUiState

    /**
     * canRetry defaults to true unless a caller passes false.
     */
    data class Error(
        val message: String,
        val canRetry: Boolean = true
    ) : ProfileUiState
}
