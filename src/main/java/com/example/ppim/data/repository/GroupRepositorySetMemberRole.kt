/*
 * Sends a change of one member's role in a group to the server and reports the progress to the
 * collecting flow. It emits Loading first, then Success or Error depending on the response code,
 * and any thrown exception is logged and emitted as an error.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.FlowCollector

/**
 * 设置成员角色
 */
internal suspend fun FlowCollector<Resource<Unit>>.setMemberRole(
    groupId: Int,
    userId: Int,
    role: Int,
    repository: GroupRepository
) {
    try {
        emit(Resource.Loading())
        val body = mapOf(
            "group_id" to groupId,
            "user_id" to userId,
            "role" to role
        )
        L.d("GROUP: Set member role to $role")
        val response = repository.api.setMemberRole(body)
        // A code of 0 is the only success case, and any other code emits the server's msg as the
        // error.
        if (response.code == 0) {
            L.d("GROUP: Member role set")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Set role failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Set role exception", e)
        emit(e.toResourceError())
    }
}
