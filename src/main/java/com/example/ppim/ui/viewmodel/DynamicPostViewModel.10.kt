package com.example.ppim.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.example.ppim.data.remote.dto.DynamicPostInteractionItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DynamicPostViewModel : ViewModel() {
    private val _friendsFeed = MutableStateFlow(DynamicPostFeedState())

    private val _favoritesFeed = MutableStateFlow(DynamicPostFeedState())

    private val _userFeeds = MutableStateFlow<Map<Long, UserDynamicPostState>>(emptyMap())

    private val _detail = MutableStateFlow(DynamicPostDetailState())

    private val _interactions = MutableStateFlow<List<DynamicPostInteractionItem>>(emptyList())
    private val _interactionsLoading = MutableStateFlow(false)
    private val _interactionsHasMore = MutableStateFlow(false)
    private var interactionsCursor: String? = null
    private var interactionsInitialized = false
    private var interactionsRefreshPending = false
    private var interactionsRefreshPendingAcknowledgeRead = false

    private val tombstones = mutableMapOf<String, Long>()
    private val pendingDeletions = mutableSetOf<String>()
    private val versions = mutableMapOf<String, Long>()
    private var authorizationEpoch = 0L

    /**
     * The detail keeps its dynamicPostId so the error stays attached to that post. The bumped
     * generation makes isCurrentDetailMutation reject results captured before the removal.
     */
    private fun removeEverywhere(id: String, detailError: String?, detailLoading: Boolean = false) {
        _friendsFeed.update { current ->
            current.copy(items = current.items.filterNot { it.id == id })
        }
        _favoritesFeed.update { current ->
            current.copy(items = current.items.filterNot { it.id == id })
        }
        _userFeeds.update { feeds -> feeds.mapValues { it.value.copy(items = it.value.items.filterNot { item -> item.id == id }) } }
        if (_detail.value.dynamicPostId == id) {
            _detail.value = DynamicPostDetailState(
                dynamicPostId = id,
                loading = detailLoading,
                errorMessage = detailError,
                generation = _detail.value.generation + 1
            )
        }
        _interactions.update { items -> items.filterNot { it.dynamic_post_id == id } }
    }

    private fun removeFromFavorites(id: String) {
        _favoritesFeed.update { current ->
            current.copy(items = current.items.filterNot { it.id == id })
        }
    }

    /**
     * A non-positive version means the exact deletion version is unknown, so the cutoff becomes
     * Long.MAX_VALUE and acceptVersion rejects every later version of this id. An existing
     * tombstone is only ever raised, never lowered.
     */
    private fun tombstone(id: String, version: Long) {
        val cutoff = version.takeIf { it > 0L } ?: Long.MAX_VALUE
        if ((tombstones[id] ?: Long.MIN_VALUE) <= cutoff) tombstones[id] = cutoff
        versions[id] = maxOf(versions[id] ?: 0L, cutoff)
        removeEverywhere(id, "动态已删除")
    }

    private fun revokeAccess(id: String) {
        // Bumped before removal and reloads so in-flight detail results from before the change are
        // discarded.
        authorizationEpoch += 1
        removeEverywhere(id, "动态已不可见")
        refreshListsAfterAccessChange()
        refreshInteractionsAfterAccessChange(acknowledgeRead = false)
    }

    private fun removeAuthor(authorId: Long?) {
        authorId ?: return
        // Captured before any removal because removeEverywhere replaces the detail state, which
        // drops item and its user_id.
        val wasDetailTarget = _detail.value.dynamicPostId
        val detailAuthorId = _detail.value.item?.user_id
        val authorChangedDetail = detailAuthorId != null && detailAuthorId == authorId
        // Bumped before anything is reloaded, so responses started under the old epoch fail the
        // detail checks.
        authorizationEpoch += 1
        val postIds = buildSet {
            addAll(_friendsFeed.value.items.filter { it.user_id == authorId }.map { it.id })
            addAll(_favoritesFeed.value.items.filter { it.user_id == authorId }.map { it.id })
            _userFeeds.value.values.forEach { feed ->
                addAll(feed.items.filter { it.user_id == authorId }.map { it.id })
            }
            _detail.value.item?.takeIf { it.user_id == authorId }?.id?.let { add(it) }
        }
        postIds.forEach { removeEverywhere(it, "动态已不可见") }
        // This author's own feed is cleared rather than reloaded. It is therefore excluded from
        // the refresh below.
        _userFeeds.update { feeds ->
            val feed = feeds[authorId]
            if (feed == null) feeds
            else feeds + (authorId to feed.copy(
                items = emptyList(),
                nextCursor = null,
                hasMore = false,
                loading = false,
                loadingMore = false,
                errorMessage = "动态已不可见",
                message = null,
                generation = feed.generation + 1
            ))
        }
        refreshListsAfterAccessChange(authorId)
        refreshInteractionsAfterAccessChange(clearImmediately = true, acknowledgeRead = false)
        // A detail by this author already shows the error from removeEverywhere. Any other detail
        // is refreshed only if the target did not change during the steps above.
        if (!authorChangedDetail && wasDetailTarget != null && _detail.value.dynamicPostId == wasDetailTarget) {
            refreshDetailSilently(wasDetailTarget)
        }
    }

    private fun restoreAuthor(authorId: Long?) {
        authorId ?: return
        authorizationEpoch += 1
        refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
        refreshLoadedUserFeed(authorId)
        _detail.value.dynamicPostId?.let(::refreshDetailSilently)
        refreshInteractionsAfterAccessChange(acknowledgeRead = false)
        loadFriends()
    }

    private fun refreshListsAfterAccessChange(excludedUserId: Long? = null) {
        DynamicPostFeedTab.entries.forEach { tab ->
            val current = state(tab).value
            if (current.initialized || current.refreshing || current.loadingMore) {
                refresh(tab, acknowledgeView = false)
            }
        }
        _userFeeds.value.keys
            .filter { excludedUserId == null || it != excludedUserId }
            .forEach { loadUserDynamicPosts(it, force = true) }
    }

    private fun refreshInteractionsAfterAccessChange(
        clearImmediately: Boolean = false,
        acknowledgeRead: Boolean = true
    ) {
        if (clearImmediately) {
            _interactions.value = emptyList()
            _interactionsHasMore.value = false
            interactionsCursor = null
        }
        if (interactionsInitialized) {
            when (dynamicPostInteractionRefreshDecision(interactionsInitialized, _interactionsLoading.value)) {
                DynamicPostInteractionRefreshDecision.START -> loadInteractions(reset = true, acknowledgeRead = acknowledgeRead)
                // A refresh is already running. Acknowledge flags are OR-ed so a queued request
                // that must acknowledge reads is not downgraded by a later one that must not.
                DynamicPostInteractionRefreshDecision.DEFER -> {
                    interactionsRefreshPending = true
                    interactionsRefreshPendingAcknowledgeRead =
                        interactionsRefreshPendingAcknowledgeRead || acknowledgeRead
                }
                DynamicPostInteractionRefreshDecision.IGNORE -> Unit
            }
        }
        // Runs even when interactions were never loaded.
        loadRedDot()
    }

    /**
     * A null id is always accepted. Non-positive versions pass without being recorded. A positive
     * version is rejected only when it is older than the recorded one, so with 5 recorded, 4 is
     * rejected and 5 is accepted again.
     */
    private fun acceptVersion(id: String?, version: Long): Boolean {
        if (id == null) return true
        val tombstone = tombstones[id]
        if (tombstone != null && (version <= 0L || version <= tombstone)) return false
        val current = versions[id] ?: 0L
        if (version > 0L && version < current) return false
        if (version > 0L) versions[id] = version
        return true
    }

    /**
     * Unlike acceptVersion, a null or blank id is rejected here. Once accepted, the version is
     * recorded as given, even if it is zero.
     */
    private fun acceptLifecycleEventVersion(id: String?, version: Long): Boolean {
        val dynamicPostId = id?.takeIf(String::isNotBlank) ?: return false
        val tombstone = tombstones[dynamicPostId]
        val currentVersion = versions[dynamicPostId] ?: 0L
        if (!shouldAcceptDynamicPostLifecycleVersion(dynamicPostId, version, currentVersion, tombstone)) return false
        versions[dynamicPostId] = version
        return true
    }

    /**
     * Stricter than acceptVersion. Any tombstone entry or pending deletion rejects the item
     * whatever its version, so a newer copy cannot bring a deleted post back.
     */
    private fun acceptNetworkItem(id: String, version: Long): Boolean =
        id !in tombstones && id !in pendingDeletions && acceptVersion(id, version)

    private fun isCurrentDetailMutation(
        expectedDynamicPostId: String?,
        expectedGeneration: Long,
        capturedAuthorizationEpoch: Long
    ): Boolean = shouldApplyDynamicPostDetailMutation(
        expectedDynamicPostId = expectedDynamicPostId,
        expectedGeneration = expectedGeneration,
        capturedAuthorizationEpoch = capturedAuthorizationEpoch,
        currentDynamicPostId = _detail.value.dynamicPostId,
        currentGeneration = _detail.value.generation,
        currentAuthorizationEpoch = authorizationEpoch
    )

    /**
     * Besides matching target and epoch, a tombstoned or pending-deletion id never counts as
     * current.
     */
    private fun isCurrentDetailTarget(
        expectedDynamicPostId: String,
        capturedAuthorizationEpoch: Long
    ): Boolean = shouldApplyDynamicPostDetailTarget(
        expectedDynamicPostId = expectedDynamicPostId,
        capturedAuthorizationEpoch = capturedAuthorizationEpoch,
        currentDynamicPostId = _detail.value.dynamicPostId,
        currentAuthorizationEpoch = authorizationEpoch
    ) && expectedDynamicPostId !in tombstones && expectedDynamicPostId !in pendingDeletions

    private fun refreshIfInitialized(tab: DynamicPostFeedTab, acknowledgeView: Boolean = false) {
        val current = state(tab).value
        if (shouldRestartDynamicPostFeedForEvent(
                current.initialized,
                current.refreshing,
                current.loadingMore
            )
        ) {
            refresh(tab, acknowledgeView = acknowledgeView)
        }
    }

    private fun refreshLoadedUserFeed(userId: Long) {
        if (userId in _userFeeds.value) {
            loadUserDynamicPosts(userId, force = true)
        }
    }

    /**
     * Keys are copied with toList before any reload starts, because loadUserDynamicPosts may
     * update _userFeeds while the loop runs.
     */
    private fun refreshUserFeedsContaining(dynamicPostId: String) {
        _userFeeds.value
            .filterValues { feed -> feed.items.any { it.id == dynamicPostId } }
            .keys
            .toList()
            .forEach(::refreshLoadedUserFeed)
    }

    private fun refreshInteractionSurfaces(
        dynamicPostId: String,
        eventType: Int,
        action: String? = null,
        liked: Boolean? = null
    ) {
        if (shouldRefreshDynamicPostRedDotForInteraction(eventType, action)) {
            loadRedDot()
        }
        // Event type 110 carries a liked flag that can be applied to the visible detail in place.
        val selectedLikeStateUpdated = eventType == 110 &&
            liked != null &&
            applyLikedStateToVisibleDetail(dynamicPostId, liked)
        // The full reload is the fallback whenever the liked flag is absent or could not be
        // applied in place.
        if (!selectedLikeStateUpdated) {
            refreshVisibleDetail(dynamicPostId)
        }
        refreshUserFeedsContaining(dynamicPostId)
        refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
        refreshIfInitialized(DynamicPostFeedTab.FAVORITES)
        when (dynamicPostInteractionRefreshDecision(interactionsInitialized, _interactionsLoading.value)) {
            DynamicPostInteractionRefreshDecision.START -> loadInteractions(reset = true)
            DynamicPostInteractionRefreshDecision.DEFER -> {
                interactionsRefreshPending = true
                interactionsRefreshPendingAcknowledgeRead = true
            }
            DynamicPostInteractionRefreshDecision.IGNORE -> Unit
        }
    }

}
