/*
 * Handles each status of a single-session revoke flow. On success it marks the matching cached
 * session as revoked rather than removing it, then reports the message, while errors go to onError
 * and loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the result of revokeSession() and marks the session as revoked.
 */
internal class RevokeSessionCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit,
    private val token: String
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                L.d("SETTINGS: Session revoked")
                // Rebuilds the list, applying copy(revoked = true) to entries whose token matches
                // and leaving the rest unchanged. For example, tokens [x, y] with token y leave x
                // as it was and mark y revoked.
                viewModel._sessions.value = viewModel._sessions.value.map {
                    if (it.token == token) it.copy(revoked = true) else it
                }
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("SETTINGS: Revoke failed: ${value.message}")
                onError(value.message!!)
            }
            is Resource.Loading -> { /* no-op */ }
        }
    }
}
