/*
 * Asks the group repository to remove a member from a group, collects the resulting flow and hands
 * each Success message to onSuccess and each Error message to onError, ignoring Loading.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L
import com.example.ppim.util.Resource

/**
 * Continues the kickMember flow after launching.
 */
private suspend fun GroupViewModel.kickMemberAndCollect(
    userId: Int,
    groupId: Int,
    onSuccess: (String?) -> Unit,
    onError: (String) -> Unit,
) {
    L.d("GROUP_VM: Kicking member $userId from group $groupId")
    val result = groupRepository.kickMember(groupId, userId)
    result.collect { resource ->
        when (resource) {
            is Resource.Success -> {
                L.d("GROUP_VM: Kicked member $userId from group $groupId")
                // The success message may be null, which the String? parameter of onSuccess
                // allows.
                onSuccess(resource.message)
            }
            is Resource.Error -> {
                L.e("GROUP_VM: Kick failed: ${resource.message}")
                onError(resource.message!!)
            }
            is Resource.Loading -> Unit
        }
    }
}
