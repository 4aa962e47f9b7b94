/*
 * Extension on GroupViewModel that hands group ownership to another member through the repository
 * and collects the Resource flow. On success it updates only the cached owner_id, without a
 * refetch, and reports the message to onSuccess. Errors are logged and sent to onError, and
 * Loading states are skipped.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

/** Transfers group ownership to another member. */
suspend fun GroupViewModel.runTransferOwner(
    groupId: Int,
    newOwnerId: Int,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit
) {
    L.d("GROUP_VM: Transferring ownership of group $groupId to user $newOwnerId")
    groupRepository.transferOwner(groupId, newOwnerId).collect { res ->
        when (res) {
            is Resource.Success -> {
                // Patches owner_id in place, so the new owner shows at once. A null group info
                // stays null.
                _groupInfo.value = _groupInfo.value?.copy(owner_id = newOwnerId)
                L.d("GROUP_VM: Ownership of group $groupId transferred to $newOwnerId")
                onSuccess(res.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Transfer failed: ${res.message}")
                onError(res.message!!)
            }
            is Resource.Loading -> {}
        }
    }
}
