/*
 * Switches all-member muting for a group on the server, then mirrors the flag into the local group
 * table for the logged-in user. Collectors see Loading, then Success, or Error for a non-zero code
 * or any exception.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.FlowCollector

/**
 * 切换全员禁言
 */
internal suspend fun FlowCollector<Resource<Unit>>.toggleForbiddenSpeech(
    groupId: Int,
    enabled: Boolean,
    repository: GroupRepository
) {
    try {
        emit(Resource.Loading())
        val body = mapOf(
            "group_id" to groupId,
            "enabled" to enabled
        )
        L.d("GROUP: Toggle forbidden speech: $enabled")
        val response = repository.api.toggleGroupForbidden(body)
        if (response.code == 0) {
            // With no logged-in user the function returns after Loading with no final emission,
            // even though the server already accepted the change.
            val currentUserId = repository.accountManager.getUserId() ?: run {
                L.e("GROUP: No user logged in")
                return
            }
            repository.groupDao.updateForbiddenSpeech(groupId, currentUserId, enabled)
            L.d("GROUP: Forbidden speech toggled")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Toggle forbidden failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Toggle forbidden exception", e)
        emit(e.toResourceError())
    }
}
