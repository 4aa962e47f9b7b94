/*
 * Unblocks a user as a flow of Loading, then Success or Error. The server call comes first. Only
 * after it returns code zero is the friend row restored locally for the logged-in account.
 * Exceptions anywhere become an Error emission.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun FriendRepository.unblockFriendFlow(userId: Int): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())

        L.d("FRIEND: Unblocking friend $userId")
        val response = api.unblockFriend(mapOf("user_id" to userId))

        // A nonzero code skips both the login check and the local restore.
        if (response.code != 0) {
            L.e("FRIEND: Unblock failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
            return@flow
        }

        // This check runs only after the server has unblocked. With no user, the local row stays
        // unchanged and an Error follows Loading.
        val currentUserId = accountManager.getUserId()
        if (currentUserId == null) {
            L.e("FRIEND: No user logged in")
            emit(Resource.Error("用户未登录"))
            return@flow
        }

        // The restore is scoped to this user's row under the current account.
        friendDao.restoreUnblockedFriend(userId, currentUserId)
        L.d("FRIEND: Friend unblocked")
        emit(Resource.Success(Unit, response.msg))

    } catch (e: Exception) {
        L.e("FRIEND: Unblock exception", e)
        emit(e.toResourceError())
    }
}
