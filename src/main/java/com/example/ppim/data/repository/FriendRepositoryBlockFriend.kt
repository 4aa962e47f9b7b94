/*
 * Blocks a user on the server, then flags that friend as blocked in the local table for the
 * logged-in account, emitting Loading and then one Success or Error. The server call runs before
 * the login check, so a missing user id still leaves the server-side block in place.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun FriendRepository.blockFriend(userId: Int): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())
        L.d("FRIEND: Blocking friend $userId")
        val response = api.blockFriend(mapOf("user_id" to userId))
        // Only code 0 counts as success; any other code passes the server's message on as the
        // error.
        if (response.code == 0) {
            // Update local DB - mark as blocked
            val currentUserId = accountManager.getUserId()
            // With no logged-in user the flow ends with an Error.
            if (currentUserId == null) {
                L.e("FRIEND: No user logged in")
                emit(Resource.Error("用户未登录"))
                return@flow
            }
            friendDao.updateBlocked(userId, true, currentUserId)
            L.d("FRIEND: Friend blocked")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("FRIEND: Block failed: ${response.msg}")
            // A null msg makes !! throw, and the catch below turns that into an error resource.
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("FRIEND: Block exception", e)
        emit(e.toResourceError())
    }
}
