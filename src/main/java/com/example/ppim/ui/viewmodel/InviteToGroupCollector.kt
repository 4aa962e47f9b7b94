/*
 * Reports the outcome of sending group invites: Success logs the group id and how many user ids
 * were requested, then forwards only the optional message; Error logs and forwards its message to
 * onError; Loading is ignored.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.GroupInviteCreateResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource

import kotlinx.coroutines.flow.FlowCollector

internal class InviteToGroupCollector(private val groupId: Int, private val userIds: List<Int>, private val onSuccess: (String?) -> Unit, private val onError: (String) -> Unit) : FlowCollector<Resource<GroupInviteCreateResponse>> {
    override suspend fun emit(result: Resource<GroupInviteCreateResponse>) {
        when (result) {
            is Resource.Success                         -> {
                // The count is userIds.size from the request, for example 3 for listOf(4, 7, 9),
                // and nothing is read from the GroupInviteCreateResponse payload.
                L.d("GROUP_VM: Invite sent to group $groupId, count=${userIds.size}")
                onSuccess(result.message)
            }

            is Resource.Error                           -> {
                L.e("GROUP_VM: Invite failed: ${result.message}")
                val errorMsg = result.message
                onError.invoke(errorMsg!!)
            }

            is Resource.Loading -> Unit
        }
    }
}
