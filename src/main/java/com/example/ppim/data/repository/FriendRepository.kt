/*
 * Keeps the signed-in account's friends in sync between the remote API and the local friend table.
 * Local reads are scoped to the current user id from AccountManager. With no signed-in user they
 * return an empty flow, an empty list or null instead of querying. fetchFriendList is the only
 * method here that writes: it downloads the friend list and inserts it through the DAO, where the
 * local read methods can pick it up. getFriendRequests and getBlocks are cold flows that emit
 * Loading and then one Success or Error, and store nothing.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.data.remote.dto.FriendRequestsResponse
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class FriendRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory,
    internal val databaseProvider: DatabaseProvider,
    internal val accountManager: AccountManager
) {
    /**
     * A getter rather than a stored value, so every access asks the factory to resolve the API
     * service again instead of keeping one instance.
     */
    internal val api get() = dynamicRetrofitFactory.resolveApiService()
    /**
     * Resolved from the provider on each access, like api.
     */
    internal val friendDao get() = databaseProvider.friendDao()
    internal val conversationDao get() = databaseProvider.conversationDao()

    fun observeFriend(friendId: Int): Flow<FriendEntity?> {
        // Without a signed-in user this returns a flow that completes without emitting, so
        // collectors never see a null entity for that case.
        val userId = accountManager.getUserId() ?: return emptyFlow()
        return friendDao.observeFriend(friendId, userId)
    }

    fun getFriendList(): Flow<List<FriendEntity>> {
        val currentUserId = accountManager.getUserId() ?: return emptyFlow()
        return friendDao.getAllFriends(currentUserId)
    }

    suspend fun getFriendListOnce(): List<FriendEntity> {
        val currentUserId = accountManager.getUserId() ?: return emptyList()
        return friendDao.getAllFriendsOnce(currentUserId)
    }

    fun getLocalBlockedUsers(): Flow<List<FriendEntity>> {
        val currentUserId = accountManager.getUserId() ?: return emptyFlow()
        return friendDao.getBlockedUsers(currentUserId)
    }

    /**
     * Success carries the server DTOs, not the stored entities; the database insert is a side
     * effect.
     */
    suspend fun fetchFriendList(): Resource<List<FriendDto>> {
        return try {
            // This return leaves the function before any network call.
            val currentUserId = accountManager.getUserId() ?: return Resource.Error("用户未登录")
            AppLoggerPlaceholder@ run {}
            L.d("FRIEND: Fetching friend list...")
            val response = api.getFriendList()
            // A response succeeds only with code 0 and non-null data; for example, code 0 with
            // null data takes the error branch.
            if (response.code == 0 && response.data != null) {
                // Friends from the server are stored as non-blocked friends of the current account
                val entities = response.data.map {
                    // Null nickname becomes an empty string, and null online or is_deactivated
                    // becomes false.
                    FriendEntity(
                        it.id,
                        currentUserId,
                        it.username,
                        it.nickname ?: "",
                        it.remark,
                        it.avatar_storage_key,
                        it.sex,
                        it.description,
                        false,
                        true,
                        it.online ?: false,
                        it.last_seen,
                        it.is_deactivated ?: false
                    )
                }
                friendDao.insertFriends(entities)
                L.d("FRIEND: Fetched ${response.data.size} friends")
                Resource.Success(response.data, response.msg)
            } else {
                L.e("FRIEND: Fetch failed: ${response.msg}")
                Resource.Error(response.msg!!)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("FRIEND: Fetch exception", e)
            e.toResourceError()
        }
    }

    /**
     * Each collection makes a new request; limit and the two before-ids page sent and received
     * requests independently.
     */
    fun getFriendRequests(
        limit: Int = 50,
        sentBeforeId: Int? = null,
        receivedBeforeId: Int? = null
    ): Flow<Resource<FriendRequestsResponse>> = flow {
        // Loading is emitted before the call so collectors can show progress.
        emit(Resource.Loading())
        try {
            val response = api.getFriendRequests(limit, sentBeforeId, receivedBeforeId)
            if (response.code == 0 && response.data != null) {
                emit(Resource.Success(response.data, response.msg))
            } else {
                emit(Resource.Error(response.msg ?: "获取好友请求失败"))
            }
        } catch (e: Exception) {
            emit(e.toResourceError())
        }
    }

    /**
     * The server's block list is emitted but not saved; getLocalBlockedUsers reads only what is
     * already in the table.
     */
    fun getBlocks(): Flow<Resource<List<FriendDto>>> = flow {
        emit(Resource.Loading())
        try {
            L.d("FRIEND: Fetching blocks...")
            val response = api.getBlocks()
            if (response.code == 0 && response.data != null) {
                L.d("FRIEND: Fetched ${response.data.size} blocked users")
                emit(Resource.Success(response.data, response.msg))
            } else {
                L.e("FRIEND: Fetch blocks failed: ${response.msg}")
                emit(Resource.Error(response.msg!!))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            L.e("FRIEND: Fetch blocks exception", e)
            emit(e.toResourceError())
        }
    }

    /**
     * Both wrappers only forward their arguments to the corresponding flow builders.
     */
    fun unblockFriend(userId: Int): Flow<Resource<Unit>> = unblockFriendFlow(userId)

    fun setFriendRemark(userId: Int, remark: String): Flow<Resource<Unit>> = setFriendRemarkFlow(userId, remark)

    /**
     * Returns null both when nobody is signed in and when no matching row exists.
     */
    suspend fun getLocalFriend(userId: Int): FriendEntity? {
        val currentUserId = accountManager.getUserId() ?: return null
        return friendDao.getFriend(userId, currentUserId)
    }
}
