/*
 * Sends a friend request with a message to the given user via the API as a cold flow that emits
 * Loading, then one Success or Error.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 发送好友申请。
 */
fun FriendRepository.sendFriendRequest(userId: Int, message: String): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())
        L.d("FRIEND: Sending friend request to $userId")
        val req = mapOf("user_id" to userId, "message" to message)
        val resp = api.sendFriendRequest(req)
        // Code 0 is success; other codes give an Error with the server message, and exceptions are
        // logged and then mapped by toResourceError.
        if (resp.code == 0) {
            L.d("FRIEND: Request sent")
            emit(Resource.Success(Unit, resp.msg))
        } else {
            L.e("FRIEND: Request failed: ${resp.msg}")
            emit(Resource.Error(resp.msg!!))
        }
    } catch (e: Exception) {
        L.e("FRIEND: Request exception", e)
        emit(e.toResourceError())
    }
}
