/*
 * Wraps the dynamic-post HTTP endpoints as suspend functions that each return a Resource tagged
 * with the caller-supplied session epoch. Every public method routes through scoped, which runs
 * the request, logs and converts thrown exceptions, and pairs the outcome with the epoch.
 * Endpoints that return a payload go through mapData to unwrap the response body. Endpoints
 * answering with a flag map use simple, which only checks the response code. No state is kept
 * between calls apart from the injected factory.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.DynamicRetrofitFactory
import com.example.ppim.data.remote.dto.ApiResponse
import com.example.ppim.data.remote.dto.DynamicPostCardPageResponse
import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.data.remote.dto.DynamicPostCommentDeleteRequest
import com.example.ppim.data.remote.dto.DynamicPostCommentPageResponse
import com.example.ppim.data.remote.dto.DynamicPostCommentRequest
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.data.remote.dto.DynamicPostIdRequest
import com.example.ppim.data.remote.dto.DynamicPostInteractionPageResponse
import com.example.ppim.data.remote.dto.DynamicPostLikePageResponse
import com.example.ppim.data.remote.dto.DynamicPostPublishMedia
import com.example.ppim.data.remote.dto.DynamicPostPublishRequest
import com.example.ppim.data.remote.dto.DynamicPostRedDot
import com.example.ppim.data.remote.dto.DynamicPostVisibilityRequest
import com.example.ppim.util.L
import com.example.ppim.util.Resource
import com.example.ppim.util.toResourceError
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DynamicPostRepository @Inject constructor(
    private val dynamicRetrofitFactory: DynamicRetrofitFactory
) {
    /**
     * The service is fetched from the factory on every access rather than stored, so each request
     * uses whatever instance the factory resolves at that moment.
     */
    private val api: ApiService
        get() = dynamicRetrofitFactory.resolveApiService()

    /**
     * The visibility settings are sent with the post. On success only the response's dynamic_post
     * field is returned, so any other fields of the publish response are dropped.
     */
    suspend fun publish(
        sessionEpoch: Long,
        title: String,
        content: String,
        media: List<DynamicPostPublishMedia>,
        visibility: Int,
        visibleUserIds: List<Long>,
        excludeUserIds: List<Long>
    ): DynamicPostScopedResult<DynamicPostDetailItem> = scoped(sessionEpoch, "publish") {
        mapData(
            apiResponse = api.publishDynamicPost(
                DynamicPostPublishRequest(
                    title = title,
                    content = content,
                    media = media,
                    visibility = visibility,
                    visible_user_ids = visibleUserIds,
                    exclude_user_ids = excludeUserIds
                )
            ),
            fallback = "发布失败",
            transform = { it.dynamic_post }
        )
    }

    /**
     * Cursor and limit are passed straight to the API. Limit defaults to 20 and is not bounded or
     * validated here.
     */
    suspend fun feed(
        sessionEpoch: Long,
        cursor: String?,
        limit: Int = 20
    ): DynamicPostScopedResult<DynamicPostCardPageResponse> = scoped(sessionEpoch, "feed") {
        // The identity transform returns the page response unchanged once code and data pass the
        // mapData check.
        mapData(api.getDynamicPostFeed(cursor = cursor, limit = limit), "加载动态失败") { it }
    }

    suspend fun favorites(
        sessionEpoch: Long,
        cursor: String?,
        limit: Int = 20
    ): DynamicPostScopedResult<DynamicPostCardPageResponse> = scoped(sessionEpoch, "favorites") {
        mapData(api.getDynamicPostFavorites(cursor = cursor, limit = limit), "加载收藏失败") { it }
    }

    suspend fun userDynamicPosts(
        sessionEpoch: Long,
        userId: Long,
        cursor: String?,
        limit: Int = 20
    ): DynamicPostScopedResult<DynamicPostCardPageResponse> = scoped(sessionEpoch, "user_feed") {
        mapData(api.getUserDynamicPosts(userId = userId, cursor = cursor, limit = limit), "加载动态失败") { it }
    }

    suspend fun detail(
        sessionEpoch: Long,
        dynamicPostId: String
    ): DynamicPostScopedResult<DynamicPostDetailItem> = scoped(sessionEpoch, "detail") {
        // A non-zero code or a missing body yields an error whose text is the server message, or
        // this fallback when the message is null.
        mapData(api.getDynamicPostDetail(dynamicPostId), "动态不存在") { it }
    }

    suspend fun comments(
        sessionEpoch: Long,
        dynamicPostId: String,
        cursor: String?,
        limit: Int = 20
    ): DynamicPostScopedResult<DynamicPostCommentPageResponse> = scoped(sessionEpoch, "comments") {
        mapData(api.getDynamicPostComments(dynamicPostId, cursor = cursor, limit = limit), "加载评论失败") { it }
    }

    suspend fun likes(
        sessionEpoch: Long,
        dynamicPostId: String,
        cursor: String?,
        limit: Int = 20
    ): DynamicPostScopedResult<DynamicPostLikePageResponse> = scoped(sessionEpoch, "likes") {
        mapData(api.getDynamicPostLikes(dynamicPostId, cursor = cursor, limit = limit), "加载点赞失败") { it }
    }

    /**
     * A null replyToCommentId is forwarded as-is in reply_to_comment_id.
     */
    suspend fun comment(
        sessionEpoch: Long,
        dynamicPostId: String,
        content: String,
        replyToCommentId: String?
    ): DynamicPostScopedResult<DynamicPostComment> = scoped(sessionEpoch, "comment") {
        mapData(
            apiResponse = api.commentDynamicPost(
                DynamicPostCommentRequest(
                    dynamic_post_id = dynamicPostId,
                    content = content,
                    reply_to_comment_id = replyToCommentId
                )
            ),
            fallback = "评论失败",
            transform = { it.comment }
        )
    }

    /**
     * This and the other flag endpoints below delegate to simple, so success means only that the
     * code is 0. The boolean map in the body is not inspected.
     */
    suspend fun delete(sessionEpoch: Long, dynamicPostId: String): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "delete") { api.deleteDynamicPost(DynamicPostIdRequest(dynamicPostId)) }

    suspend fun like(sessionEpoch: Long, dynamicPostId: String): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "like") { api.likeDynamicPost(DynamicPostIdRequest(dynamicPostId)) }

    suspend fun unlike(sessionEpoch: Long, dynamicPostId: String): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "unlike") { api.unlikeDynamicPost(DynamicPostIdRequest(dynamicPostId)) }

    suspend fun favorite(sessionEpoch: Long, dynamicPostId: String): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "favorite") { api.favoriteDynamicPost(DynamicPostIdRequest(dynamicPostId)) }

    suspend fun unfavorite(sessionEpoch: Long, dynamicPostId: String): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "unfavorite") { api.unfavoriteDynamicPost(DynamicPostIdRequest(dynamicPostId)) }

    suspend fun deleteComment(sessionEpoch: Long, commentId: String): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "delete_comment") {
            api.deleteDynamicPostComment(DynamicPostCommentDeleteRequest(commentId))
        }

    /**
     * Takes no arguments besides the epoch and returns the red-dot payload unchanged on success.
     */
    suspend fun redDot(sessionEpoch: Long): DynamicPostScopedResult<DynamicPostRedDot> =
        scoped(sessionEpoch, "red_dot") { mapData(api.getDynamicPostRedDot(), "获取未读状态失败") { it } }

    suspend fun view(sessionEpoch: Long): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "view") { api.viewDynamicPosts() }

    suspend fun interactions(
        sessionEpoch: Long,
        cursor: String?,
        limit: Int = 20
    ): DynamicPostScopedResult<DynamicPostInteractionPageResponse> = scoped(sessionEpoch, "interactions") {
        mapData(api.getDynamicPostInteractions(cursor = cursor, limit = limit), "加载互动失败") { it }
    }

    suspend fun readInteractions(sessionEpoch: Long): DynamicPostScopedResult<Unit> =
        simple(sessionEpoch, "read_interactions") { api.readDynamicPostInteractions() }

    /**
     * Sends the same visibility fields as publish but goes through simple, so no updated post
     * comes back, only success or error.
     */
    suspend fun updateVisibility(
        sessionEpoch: Long,
        dynamicPostId: String,
        visibility: Int,
        visibleUserIds: List<Long>,
        excludeUserIds: List<Long>
    ): DynamicPostScopedResult<Unit> = simple(sessionEpoch, "visibility") {
        api.updateDynamicPostVisibility(
            DynamicPostVisibilityRequest(
                dynamic_post_id = dynamicPostId,
                visibility = visibility,
                visible_user_ids = visibleUserIds,
                exclude_user_ids = excludeUserIds
            )
        )
    }

    // Runs the call and tags the result with the session epoch; cancellation is rethrown, other failures become errors.
    private suspend fun <T> scoped(
        sessionEpoch: Long,
        operation: String,
        call: suspend () -> Resource<T>
    ): DynamicPostScopedResult<T> {
        // Both the request and the response mapping run inside call. A network failure or an
        // exception thrown by a transform therefore lands in the catches below rather than
        // escaping to the caller.
        val result = try {
            call()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The operation label is used only in this log line and does not appear in the
            // returned error.
            L.e("DYNAMIC_POST: $operation failed", error)
            error.toResourceError()
        }
        // The epoch is attached unchanged; it is not checked against any current session here.
        return DynamicPostScopedResult(sessionEpoch, result)
    }

    private suspend fun simple(
        sessionEpoch: Long,
        operation: String,
        call: suspend () -> ApiResponse<Map<String, Boolean>>
    ): DynamicPostScopedResult<Unit> = scoped(sessionEpoch, operation) {
        val response = call()
        // Success carries the server msg, which may be null. For example, code 3 with a null msg
        // gives an Error with the generic fallback text and code 3.
        if (response.code == 0) Resource.Success(Unit, response.msg)
        else Resource.Error(response.msg ?: "操作失败", code = response.code)
    }

    private fun <T, R> mapData(
        apiResponse: ApiResponse<T>,
        fallback: String,
        transform: (T) -> R
    ): Resource<R> {
        // The body is read into a local once so the null check below smart-casts it to non-null
        // for transform.
        val data = apiResponse.data
        // Both conditions are required. Code 0 with null data gives an Error with msg or the
        // fallback and code 0. Code 5 with data present also gives an Error, and the data is
        // discarded.
        return if (apiResponse.code == 0 && data != null) {
            Resource.Success(transform(data), apiResponse.msg)
        } else {
            Resource.Error(apiResponse.msg ?: fallback, code = apiResponse.code)
        }
    }
}
