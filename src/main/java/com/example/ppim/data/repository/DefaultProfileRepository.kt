/*
 * Loads profile data from the server: the user's own profile, a friend, a group member, and a
 * friendship check. Every method gets an ApiService from DynamicRetrofitFactory on each call and
 * runs the request through execute. execute turns the ApiResponse into a ProfileApiResult. Apart
 * from the injected factory, the class keeps no state.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.FriendProfileDto
import com.example.ppim.data.remote.dto.FriendshipCheckDto
import com.example.ppim.data.remote.dto.GroupMemberProfileDto
import com.example.ppim.data.remote.dto.UserDto
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultProfileRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory
) : ProfileRepository {
    override suspend fun getSelf(): ProfileApiResult<UserDto> {
        // The service is resolved inside the lambda, so an exception from the factory is also
        // caught and reported as NETWORK_ERROR.
        return execute {
            dynamicRetrofitFactory.resolveApiService().getMyProfile()
        }
    }

    override suspend fun getFriend(userId: Int): ProfileApiResult<FriendProfileDto> {
        return execute {
            dynamicRetrofitFactory.resolveApiService().getFriendProfile(userId)
        }
    }

    override suspend fun getGroupMember(
        groupId: Int,
        userId: Int
    ): ProfileApiResult<GroupMemberProfileDto> {
        return execute {
            dynamicRetrofitFactory.resolveApiService().getGroupMemberProfile(groupId, userId)
        }
    }

    override suspend fun checkRelationship(userId: Int): ProfileApiResult<FriendshipCheckDto> {
        return execute {
            val service: ApiService = dynamicRetrofitFactory.resolveApiService()
            // Unlike the other calls, the user id travels in a single-entry map under the key
            // "user_id".
            service.checkFriendship(mapOf("user_id" to userId))
        }
    }

    // Runs the request and maps failures (other than cancellation) to a NETWORK_ERROR result.
    private suspend fun <T> execute(request: suspend () -> ApiResponse<T>): ProfileApiResult<T> {
        return try {
            // A server reply is copied through even when its code signals failure; only thrown
            // exceptions become NETWORK_ERROR.
            val response = request()
            ProfileApiResult(
                code = response.code,
                reason = response.reason,
                message = response.msg,
                data = response.data
            )
        } catch (throwable: CancellationException) {
            // CancellationException is itself an Exception, so it must be caught and rethrown
            // first, or a cancelled coroutine would report a network error.
            throw throwable
        } catch (throwable: Exception) {
            // A null code marks a local failure with no server reply; the fixed text is used when
            // the exception carries no message.
            ProfileApiResult(
                code = null,
                reason = "NETWORK_ERROR",
                message = throwable.message ?: "网络异常，请稍后重试",
                data = null
            )
        }
    }
}
