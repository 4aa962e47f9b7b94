/*
 * Runs a remark change as a cold flow: Loading first, then the server call, then matching updates
 * to the local friend and conversation rows, and finally Success or Error. The server always
 * receives the trimmed text, even when it is empty, while the local rows store null for an empty
 * remark. Any exception thrown along the way becomes an Error emission.
 */
package com.example.ppim.data.repository

import androidx.room.withTransaction
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal fun FriendRepository.setFriendRemarkFlow(userId: Int, remark: String): Flow<Resource<Unit>> = flow {
    try {
        emit(Resource.Loading())

        val rawRemark = normalizeFriendRemark(remark)
        // Example: "  " trims to "", so the server gets "" and both local rows are cleared to
        // null; " Bob " becomes "Bob" for both.
        val actualRemark = rawRemark.takeIf { it.isNotEmpty() }
        val currentUserId = accountManager.getUserId()
        // With no logged-in user the flow emits Error, and the server is never called.
        if (currentUserId == null) {
            L.e("FRIEND: No user logged in")
            emit(Resource.Error("用户未登录"))
            return@flow
        }

        L.d("FRIEND: Setting remark for $userId")
        val response = api.setFriendRemark(
            mapOf("friend_id" to userId, "remark" to rawRemark)
        )

        // A nonzero code stops before any local write, so the database keeps its old remark.
        if (response.code != 0) {
            L.e("FRIEND: Set remark failed: ${response.msg}")
            emit(Resource.Error(response.msg!!))
            return@flow
        }

        val database = databaseProvider.getDatabaseOrNull()
        if (database != null) {
            // Friend and conversation remarks are updated together
            database.withTransaction {
                // The argument order differs between the two DAOs: friendDao takes the remark
                // before the owner id, and conversationDao takes it after.
                friendDao.updateRemark(userId, actualRemark, currentUserId)
                conversationDao.updateRemark(userId, currentUserId, actualRemark)
            }
        } else {
            // Without a database from the provider, the same two updates run one after the other,
            // with no shared transaction.
            friendDao.updateRemark(userId, actualRemark, currentUserId)
            conversationDao.updateRemark(userId, currentUserId, actualRemark)
        }
        L.d("FRIEND: Remark set to: $actualRemark")
        emit(Resource.Success(Unit, response.msg))

    } catch (e: Exception) {
        // Failures from the API, the account lookup or the DAOs all end here as one Error
        // emission.
        L.e("FRIEND: Set remark exception", e)
        emit(e.toResourceError())
    }
}
