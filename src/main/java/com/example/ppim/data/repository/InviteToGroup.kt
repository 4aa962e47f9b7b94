/*
 * Sends group invitations for a list of user ids. It emits Loading, then Success carrying the
 * created-invite data or Error with the server message. Exceptions thrown during the call are
 * converted into an error resource.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import com.example.ppim.data.remote.dto.GroupInviteCreateResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Resource<GroupInviteCreateResponse>>.`inviteToGroup`(
    repository: GroupRepository,
    groupId: Int,
    userIds: List<Int>, message: String?
) {
    return try {
        emit(Resource.Loading())
        val body = mutableMapOf<String, Any>("group_id" to groupId, "user_ids" to userIds)
        // The message key is added only when a message is given, so a null message leaves the body
        // with just group_id and user_ids.
        if (message != null) body["message"] = message
        L.d("GROUP: Inviting ${userIds.size} users to group $groupId")
        val response = repository.api.inviteToGroup(body)
        if (response.code == 0 && response.data != null) {
            L.d("GROUP: Invite sent")
            emit(Resource.Success(response.data, response.msg))
        } else {
            L.e("GROUP: Invite failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Invite exception", e)
        emit(e.toResourceError())
    }
}
