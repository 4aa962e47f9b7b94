package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.data.remote.dto.toEntity
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun GroupRepository.createGroupFlow(
    name: String,
    description: String?,
    memberIds: List<Int>?
): Flow<Resource<GroupDto>> = flow {
    try {
        emit(Resource.Loading())
        L.d("GROUP: Creating group: $name")

        // Top-level keys: { name, description?, group_in? }
        val body = mutableMapOf<String, Any>("name" to name)
        description?.let { body["description"] = it }
        // An empty list is treated like null, so "group_in" is sent only when there is at least
        // one member.
        if (!memberIds.isNullOrEmpty()) {
            body["group_in"] = memberIds
        }

        val response = api.createGroup(body)
        val group = response.data
        if (response.code == 0 && group != null) {
            L.d("GROUP: Group created: ${group.id}")
            // The local row needs the user's id. Without a logged-in user, nothing is stored and
            // the flow ends with an Error.
            val userId = accountManager.getUserId()
            if (userId == null) {
                L.e("GROUP: No user logged in")
                emit(Resource.Error("用户未登录"))
                return@flow
            }

            // Local record of the group the current user just created
            val entity = group.toEntity(userId).copy(myRole = 2)
            groupDao.insertGroup(entity)
            emit(Resource.Success(group, response.msg))
        } else {
            L.e("GROUP: Create failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Create exception", e)
        emit(toResourceError(e))
    }
}
