/*
 * Fetches a group's notices as a flow extension, passing limit and the optional beforeId straight
 * to the API. It emits Loading first, then Success with the response data or Error with the server
 * message. Any exception thrown during the call is turned into an error resource.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import com.example.ppim.data.remote.dto.GroupNoticeListResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Resource<GroupNoticeListResponse>>.`getGroupNotices`(
    repository: GroupRepository,
    groupId: Int,
    limit: Int, beforeId: Int?
) {
    return try {
        emit(Resource.Loading())
        L.d("GROUP: Fetching notices for group $groupId")
        val response = repository.api.getGroupNotices(groupId, limit, beforeId)
        // Code 0 alone is not enough: a missing data payload also counts as failure.
        if (response.code == 0 && response.data != null) {
            L.d("GROUP: Notices fetched: ${response.data.items.size}")
            emit(Resource.Success(response.data, response.msg))
        } else {
            L.e("GROUP: Fetch notices failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("GROUP: Fetch notices exception", e)
        emit(e.toResourceError())
    }
}
