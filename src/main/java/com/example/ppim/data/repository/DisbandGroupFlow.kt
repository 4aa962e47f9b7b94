/*
 * Disbands a group on the server, then removes the group's local record for the current user,
 * reporting Loading, Success or Error through a flow. The local delete runs only after the server
 * answers with code 0. If no user id is available at that point, the flow emits Error and stops,
 * even though the server call has already succeeded.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 解散群
 */
fun GroupRepository.disbandGroupFlow(
    groupId: Int
): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())

        L.d("GROUP: Disbanding group $groupId")

        val response = api.disbandGroup(mapOf("group_id" to groupId))

        if (response.code == 0) {
            // 删除本地数据
            val currentUserId = accountManager.getUserId()
            if (currentUserId == null) {
                L.e("GROUP: No user logged in")
                emit(Resource.Error("用户未登录"))
                // Ending here means neither the local delete nor Success is reached.
                return@flow
            }
            // The local row is keyed by both group id and user id, so only this user's copy is
            // removed.
            groupDao.deleteGroup(groupId, currentUserId)

            L.d("GROUP: Group disbanded")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Disband failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }

    } catch (e: Exception) {
        L.e("GROUP: Disband exception", e)
        emit(e.toResourceError())
    }
}
