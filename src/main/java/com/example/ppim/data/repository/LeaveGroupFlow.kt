/*
 * Builds a cold flow that asks the server to remove the caller from a group, then deletes the
 * local group row for the logged-in user. Collectors see Loading, then one Success or Error, and
 * toResourceError turns thrown exceptions into an Error.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun GroupRepository.leaveGroup(groupId: Int): Flow<Resource<Unit>> = flow {
    emit(Resource.Loading())
    try {
        L.d("GROUP: Leaving group: $groupId")

        val response = api.leaveGroup(mapOf("group_id" to groupId))
        if (response.code == 0) {
            // With no logged-in user the flow ends with an Error, and the local group row is not
            // deleted.
            val currentUserId = accountManager.getUserId() ?: run {
                L.e("GROUP: No user logged in")
                emit(Resource.Error("用户未登录"))
                return@flow
            }
            // This runs only after the server returns code 0, so a failed request leaves the local
            // row in place.
            groupDao.deleteGroup(groupId, currentUserId)

            L.d("GROUP: Left group")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Leave failed: ${response.msg}")
            emit(
                Resource.Error(
                    response.msg!!
                )
            )
        }
    } catch (e: Exception) {
        L.e("GROUP: Leave exception", e)
        emit(e.toResourceError())
    }
}
