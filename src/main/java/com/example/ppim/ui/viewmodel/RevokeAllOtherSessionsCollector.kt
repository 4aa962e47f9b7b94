/*
 * Handles each status of the revoke-all-other-sessions flow. On success it calls
 * viewModel.loadSessions() instead of editing the cached session list, then reports the message,
 * while errors go to onError and loading emissions are ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the result of revokeAllOtherSessions() and reloads the session list.
 */
internal class RevokeAllOtherSessionsCollector(
    private val viewModel: SettingsViewModel,
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Success -> {
                L.d("SETTINGS: All other sessions revoked")
                // The flow result is Unit, so this collector cannot tell which sessions remain;
                // the list is reloaded rather than patched, and the reload is started before
                // onSuccess runs.
                viewModel.loadSessions()
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("SETTINGS: Revoke all failed: ${value.message}")
                onError(value.message!!)
            }
            is Resource.Loading -> { /* no-op */ }
        }
    }
}
