/*
 * Fetches one page of sent and received friend requests, emitting Loading and then either the
 * server's data or an error. Each list has its own cursor, and both cursors go to the api call
 * unchanged along with the page limit.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.FriendRequestsResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun FriendRepository.getFriendRequests(
    sentBeforeId: Int?,
    receivedBeforeId: Int?,
    limit: Int
): Flow<Resource<FriendRequestsResponse>> = flow {
    try {
        emit(Resource.Loading())
        L.d("FRIEND: Fetching friend requests... sentBeforeId=$sentBeforeId, receivedBeforeId=$receivedBeforeId")
        val response = api.getFriendRequests(limit, sentBeforeId, receivedBeforeId)
        // A code of 0 with no data is still reported as an error.
        if (response.code == 0 && response.data != null) {
            L.d("FRIEND: Fetched requests - sent: ${response.data.sent.size}, received: ${response.data.received.size}")
            emit(Resource.Success(response.data, response.msg))
        } else {
            L.e("FRIEND: Fetch requests failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        L.e("FRIEND: Fetch requests exception", e)
        emit(e.toResourceError())
    }
}
