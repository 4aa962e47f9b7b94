/*
 * Extension on GroupViewModel that sends a group's name, description and avatar changes to the
 * repository and collects the Resource flow. On success the repository's returned data replaces
 * the whole cached group info, and the message goes to onSuccess. Errors are logged and passed to
 * onError, and Loading is ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.updateGroupProfile
import com.example.ppim.util.L
import com.example.ppim.util.Resource

/** Updates the group's name, description and avatar. */
suspend fun GroupViewModel.runUpdateGroupProfile(
    groupId: Int,
    name: String?,
    avatarStorageKey: String?,
    clearAvatar: Boolean,
    description: String?,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit
) {
    // Logs only whether name and avatar key are present, not their values.
    L.d("GROUP_VM: Updating profile for group $groupId, hasName=${name != null}, hasAvatar=${avatarStorageKey != null}, clearAvatar=$clearAvatar")
    // The repository takes description before avatarStorageKey, the reverse of this function's
    // parameter order.
    groupRepository.updateGroupProfile(groupId, name, description, avatarStorageKey, clearAvatar).collect { res ->
        when (res) {
            is Resource.Success -> {
                // Replaces the entire cached info with the returned data.
                _groupInfo.value = res.data
                L.d("GROUP_VM: Profile updated")
                onSuccess(res.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Update profile failed: ${res.message}")
                onError(res.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}
