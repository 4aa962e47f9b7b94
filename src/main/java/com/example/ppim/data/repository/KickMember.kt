/*
 * Removes one member from a group. It emits Loading, then Success with Unit or Error with the
 * server message, and exceptions become an error resource.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Resource<Unit>>.`kickMember`(
    repository: GroupRepository,
    groupId: Int,
    userId: Int
) {
    return try {
        emit(Resource.Loading())
        val body: Map<String, Any> = mapOf("group_id" to groupId, "target_user_id" to userId)
        L.d("GROUP: Kicking member $userId from group $groupId")
        val response = repository.api.kickMember(body)
        // Unlike the notice and invite calls, success here depends only on code being 0, because
        // no response data is used.
        if (response.code == 0) {
            L.d("GROUP: Member kicked")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Kick member failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Kick member exception", e)
        emit(e.toResourceError())
    }
}
