/*
 * Sends an accept or reject decision on a friend request to the API as a cold flow that emits
 * Loading, then one Success or Error.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 处理好友申请。
 */
fun FriendRepository.handleFriendRequest(requestId: Int, agree: Boolean): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())
        L.d("FRIEND: Handling request $requestId, agree=$agree")
        val req = mapOf("request_id" to requestId, "agree" to agree)
        val resp = api.handleFriendRequest(req)
        // Code 0 counts as success; any other code yields an Error with the server's message.
        if (resp.code == 0) {
            L.d("FRIEND: Request handled")
            emit(Resource.Success(Unit, resp.msg))
        } else {
            L.e("FRIEND: Handle failed: ${resp.msg}")
            emit(Resource.Error(resp.msg!!))
        }
    } catch (e: Exception) {
        L.e("FRIEND: Handle exception", e)
        emit(e.toResourceError())
    }
}
