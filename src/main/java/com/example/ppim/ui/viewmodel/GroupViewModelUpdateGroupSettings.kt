/*
 * Extension on GroupViewModel that sends a map of group settings to the repository and collects
 * the Resource flow. On success it calls loadGroupInfo for the group instead of patching the
 * cache, then reports the message to onSuccess. Errors are logged and go to onError.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

/** Updates group settings, then reloads the group info. */
suspend fun GroupViewModel.runUpdateGroupSettings(
    groupId: Int,
    settings: Map<String, Any>,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit
) {
    // Logs only the setting keys, not their values.
    L.d("GROUP_VM: Updating settings for group $groupId, keys=${settings.keys}")
    groupRepository.updateGroupSettings(groupId, settings).collect { res ->
        when (res) {
            is Resource.Success -> {
                // The settings map has untyped keys, so the new state is fetched through
                // loadGroupInfo rather than copied in.
                loadGroupInfo(groupId)
                L.d("GROUP_VM: Settings updated for group $groupId")
                onSuccess(res.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Update settings failed: ${res.message}")
                onError(res.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}
