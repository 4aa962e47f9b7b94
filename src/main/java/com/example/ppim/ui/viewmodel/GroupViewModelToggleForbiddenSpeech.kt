/*
 * Extension on GroupViewModel that asks the repository to switch group-wide forbidden speech on or
 * off and collects the resulting Resource flow. On success it patches the cached group info
 * locally and passes the message to onSuccess. Errors are logged and go to onError, and Loading is
 * ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

/** Toggles group-wide forbidden speech. */
suspend fun GroupViewModel.runToggleForbiddenSpeech(
    groupId: Int,
    enabled: Boolean,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit
) {
    L.d("GROUP_VM: Toggling forbidden speech for group $groupId, enabled=$enabled")
    // collect suspends the calling coroutine until the repository flow completes, handling each
    // emitted state in turn.
    groupRepository.toggleForbiddenSpeech(groupId, enabled).collect { res ->
        when (res) {
            is Resource.Success -> {
                // Only forbidden_speech changes: enabled=true sets it true and keeps every other
                // field. If no info is loaded, the value stays null.
                _groupInfo.value = _groupInfo.value?.copy(forbidden_speech = enabled)
                L.d("GROUP_VM: Forbidden speech toggled, enabled=$enabled")
                onSuccess(res.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Toggle failed: ${res.message}")
                onError(res.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}
