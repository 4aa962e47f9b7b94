/*
 * Sends a settings update for one group, emitting Loading and then Success or Error based on the
 * response code. Unlike the repository's reads, it does no account-owner checks, and it turns any
 * thrown Exception into an error resource.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Resource<Unit>>.updateGroupSettingsFlow(
    repository: GroupRepository,
    settings: Map<String, Any>,
    groupId: Int
) {
    try {
        emit(Resource.Loading())
        // Copies the caller's map before adding group_id. If settings already holds a group_id
        // key, that value is overwritten by groupId.
        val request = settings.toMutableMap().apply { put("group_id", groupId) }
        L.d("GROUP: Updating group settings: $settings")
        val response = repository.api.updateGroupSettings(request)
        if (response.code == 0) {
            L.d("GROUP: Settings updated successfully")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("GROUP: Update settings failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Update settings exception", e)
        emit(e.toResourceError())
    }
}
