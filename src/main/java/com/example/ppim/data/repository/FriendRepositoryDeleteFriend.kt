/*
 * Removes a friend on the server, then deletes the matching cached row for the logged-in account,
 * emitting Loading and then one Success or Error. Any exception, whether from the api call or the
 * database, is logged and emitted as an error instead of being thrown.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun FriendRepository.deleteFriend(userId: Int): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())
        L.d("FRIEND: Deleting friend $userId")
        val response = api.deleteFriend(mapOf("user_id" to userId))
        if (response.code == 0) {
            // Update local DB
            val currentUserId = accountManager.getUserId()
            // Without a local user id the cached row cannot be removed, so an error is emitted.
            if (currentUserId == null) {
                L.e("FRIEND: No user logged in")
                emit(Resource.Error("用户未登录"))
                return@flow
            }
            // The deletion is scoped by the current user id as well as the friend id.
            friendDao.deleteFriend(userId, currentUserId)
            L.d("FRIEND: Friend deleted")
            emit(Resource.Success(Unit, response.msg))
        } else {
            L.e("FRIEND: Delete failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
        }
    } catch (e: Exception) {
        L.e("FRIEND: Delete exception", e)
        emit(e.toResourceError())
    }
}
