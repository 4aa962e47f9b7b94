/*
 * Asks the group repository to leave a group, collects the returned flow and passes Success
 * messages to onSuccess and Error messages to onError, with Loading emissions ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.leaveGroup
import com.example.ppim.util.L
import com.example.ppim.util.Resource

/**
 * Continues the leaveGroup flow after launching.
 */
suspend fun GroupViewModel.leaveGroupAndCollect(
    groupId: Int,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit,
) {
    L.d("GROUP_VM: Leaving group $groupId")
    val result = groupRepository.leaveGroup(groupId)
    // Collecting suspends the caller until the flow completes, and a callback runs for each
    // matching emission.
    result.collect { resource ->
        when (resource) {
            is Resource.Success -> {
                L.d("GROUP_VM: Left group")
                onSuccess(resource.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Leave failed: ${resource.message}")
                onError(resource.message!!)
            }
            is Resource.Loading -> Unit
        }
    }
}
