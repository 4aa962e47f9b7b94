/*
 * Forwards the outcome of a password-change flow to callbacks and logs it. It keeps no view-model
 * state, so Loading is ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class ChangePasswordCollector(
    private val onSuccess: (String?) -> Unit,
    private val onError: (String) -> Unit
) : FlowCollector<Resource<Unit>> {
    override suspend fun emit(value: Resource<Unit>) {
        when (value) {
            is Resource.Loading -> { /* loading state not tracked for password change */ }
            is Resource.Success -> {
                L.d("SETTINGS: Password changed")
                onSuccess(value.message)
            }
            is Resource.Error -> {
                L.e("SETTINGS: Password change failed: ${value.message}")
                // An Error here must carry a message, because the message is asserted non-null
                // before being handed to onError.
                onError(value.message!!)
            }
        }
    }
}
