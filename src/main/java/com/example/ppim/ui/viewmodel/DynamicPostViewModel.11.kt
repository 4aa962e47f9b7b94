package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.remote.dto.DynamicPostCardItem
import com.example.ppim.data.remote.dto.DynamicPostCover
import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.data.repository.DynamicPostScopedResult
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DynamicPostViewModel(
    private val accountManager: AccountManager,
) : ViewModel() {
    private val _friendsFeed = MutableStateFlow(DynamicPostFeedState(tabKey = DynamicPostFeedTab.FRIENDS.apiName))
    private val _userFeeds = MutableStateFlow<Map<Long, UserDynamicPostState>>(emptyMap())
    private val _detail = MutableStateFlow(DynamicPostDetailState())
    private val pendingLikeMutations = mutableMapOf<String, PendingDynamicPostLikeMutation>()
    private val likedStateRevisions = mutableMapOf<String, Long>()
    private var authorizationEpoch = 0L
    /**
     * Volatile so background work comparing epochs sees the latest value.
     */
    @Volatile
    private var sessionEpoch = 0L

    /** 把点赞状态应用到当前显示的详情；详情不是该作品时返回 false。 */
    private fun applyLikedStateToVisibleDetail(dynamicPostId: String, liked: Boolean): Boolean {
        val resolution = pendingLikeMutations[dynamicPostId].resolveDynamicPostLikedEvent(liked)
        // A skipped event still returns true, so callers treat it as handled rather than as
        // "detail shows another post".
        if (!resolution.shouldApply) return true
        // The pending mutation is updated before the visibility check, so it advances even when
        // the detail is not showing this post.
        resolution.pending?.let { pendingLikeMutations[dynamicPostId] = it }

        // Returns false both when another post is shown and when the detail has no item yet.
        val snapshot = _detail.value.takeIf { it.dynamicPostId == dynamicPostId }?.item ?: return false
        // 先递增该作品的点赞状态修订号，再替换详情。
        val revision = (likedStateRevisions[dynamicPostId] ?: 0L) + 1L
        likedStateRevisions[dynamicPostId] = revision
        replaceDetailAndCounts(snapshot.applyDynamicPostLikedState(liked))
        return true
    }

    /** 当前显示的详情正是该作品时静默补拉详情。 */
    internal fun refreshVisibleDetail(dynamicPostId: String) {
        if (_detail.value.dynamicPostId == dynamicPostId) refreshDetailSilently(dynamicPostId)
    }

    /** 递增授权纪元，并刷新已加载的好友流、收藏流、用户动态、当前详情和互动数据。 */
    fun refreshAuthoritative() {
        authorizationEpoch += 1
        refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
        refreshIfInitialized(DynamicPostFeedTab.FAVORITES)
        // force = true reloads every timeline already in the map, even ones already loaded.
        _userFeeds.value.keys.forEach { loadUserDynamicPosts(it, force = true) }
        _detail.value.dynamicPostId?.let { refreshDetailSilently(it) }
        refreshInteractionsAfterAccessChange()
    }

    private fun insertPublished(item: DynamicPostDetailItem) {
        if (!acceptNetworkItem(item.id, item.version)) return
        // A post with no media gets no card, because the cover comes from the first media entry.
        val media = item.media.firstOrNull() ?: return
        // A video cover prefers cover_storage_key and falls back to thumbnail_key. Other types use
        // the media's own storage_key.
        val card = DynamicPostCardItem(
            id = item.id,
            user_id = item.user_id,
            user_name = item.user_name,
            user_avatar = item.user_avatar,
            title = item.title,
            cover = DynamicPostCover(
                type = media.type,
                storage_key = if (media.type == "video") media.cover_storage_key ?: media.thumbnail_key else media.storage_key,
                thumbnail_key = media.cover_thumbnail_key ?: media.thumbnail_key,
                width = media.width,
                height = media.height,
                duration_ms = media.duration_ms,
            ),
            like_count = item.like_count,
            created_at = item.created_at,
            version = item.version,
            updated_at = item.updated_at,
        )
        // 新作品置顶，并移除同 id 的旧卡片。
        _friendsFeed.update { state ->
            state.copy(items = listOf(card) + state.items.filter { it.id != card.id })
        }
        // 只更新发布者自己的时间线。
        _userFeeds.update { feeds ->
            feeds.mapValues { (userId, state) ->
                if (userId == item.user_id) {
                    state.copy(items = listOf(card) + state.items.filter { it.id != card.id })
                } else {
                    state
                }
            }
        }
    }

    /**
     * A null message counts as empty, so then only the 403 or 404 code decides. Otherwise any
     * listed phrase in the message counts.
     */
    private fun isAccessLoss(error: Resource.Error<*>): Boolean {
        val message = error.message.orEmpty()
        return error.code == 403 || error.code == 404 || message.contains("不存在") || message.contains("无权") || message.contains("不可见")
    }

    /**
     * A scoped result is current only while capturedEpoch matches the view model's sessionEpoch;
     * results from an earlier session are dropped.
     */
    private fun <T> DynamicPostScopedResult<T>.isCurrent(capturedEpoch: Long) =
        sessionEpoch == capturedEpoch && capturedEpoch == this@DynamicPostViewModel.sessionEpoch

    // 检查异步任务是否仍属于当前会话和账号。
    private fun isCurrentAccountWork(capturedEpoch: Long, expectedUserId: Long, expectedToken: String?): Boolean =
        shouldContinueDynamicPostAccountWork(
            capturedEpoch = capturedEpoch,
            currentEpoch = sessionEpoch,
            expectedUserId = expectedUserId,
            currentUserId = currentUserId,
            expectedToken = expectedToken,
            currentToken = accountManager.getCurrentAccount()?.token,
        )
}
