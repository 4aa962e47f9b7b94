package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.DynamicPostCardItem
import com.example.ppim.data.remote.dto.DynamicPostComment
import com.example.ppim.data.remote.dto.DynamicPostDetailItem

private val STRICT_VERSION_DYNAMIC_POST_ACTIONS = setOf("publish", "delete", "visibility_changed", "visibility_revoked")

internal fun shouldProcessDynamicPostType110(
    action: String,
    dynamicPostId: String?,
    version: Long,
    acceptLifecycleVersion: (String?, Long) -> Boolean,
): Boolean = action !in STRICT_VERSION_DYNAMIC_POST_ACTIONS || acceptLifecycleVersion(dynamicPostId, version)

internal fun shouldRefreshDynamicPostInteractionSurfaces(
    eventType: Int,
    action: String? = null,
): Boolean = eventType == 111 || (eventType == 110 && action == "interaction_changed")

internal fun shouldRefreshDynamicPostRedDotForInteraction(
    eventType: Int,
    action: String? = null,
): Boolean = shouldRefreshDynamicPostInteractionSurfaces(eventType, action)

internal fun applyDynamicPostLikedState(item: DynamicPostDetailItem, liked: Boolean): DynamicPostDetailItem =
    if (item.liked == liked) item else item.copy(
        like_count = (item.like_count + if (liked) 1 else -1).coerceAtLeast(0),
        liked = liked
    )

internal fun resolveDynamicPostLikedEvent(
    pending: PendingDynamicPostLikeMutation?,
    liked: Boolean
): DynamicPostLikedEventResolution = when {
    pending == null -> DynamicPostLikedEventResolution(true, null)
    // An event that contradicts the pending target is not applied and the pending entry stays as
    // is. A matching event marks it confirmed, which blocks a later HTTP-error rollback.
    pending.targetLiked != liked -> DynamicPostLikedEventResolution(false, pending)
    else -> DynamicPostLikedEventResolution(true, pending.copy(wsConfirmed = true))
}

internal fun shouldRollbackDynamicPostLikeOnHttpError(
    pending: PendingDynamicPostLikeMutation?,
    mutationGeneration: Long
): Boolean = pending != null && pending.generation == mutationGeneration && !pending.wsConfirmed

internal fun clearDynamicPostLikeMutationIfCurrent(
    pending: PendingDynamicPostLikeMutation?,
    mutationGeneration: Long
): PendingDynamicPostLikeMutation? = when {
    pending == null -> null
    // Clear only the mutation this request started; a newer generation's entry is kept.
    pending.generation == mutationGeneration -> null
    else -> pending
}

internal fun shouldAcknowledgeDynamicPostRefresh(
    pageVisible: Boolean,
    refreshSucceeded: Boolean,
): Boolean = refreshSucceeded && shouldAcknowledgeDynamicPostView(pageVisible)

internal fun dynamicPostInteractionRefreshDecision(
    initialized: Boolean,
    loading: Boolean,
): DynamicPostInteractionRefreshDecision = when {
    // Events before the first load are ignored; during a load they are deferred.
    !initialized -> DynamicPostInteractionRefreshDecision.IGNORE
    loading -> DynamicPostInteractionRefreshDecision.DEFER
    else -> DynamicPostInteractionRefreshDecision.START
}

internal fun shouldAcceptDynamicPostLifecycleVersion(
    dynamicPostId: String?,
    version: Long,
    currentVersion: Long,
    tombstoneVersion: Long?,
): Boolean {
    if (dynamicPostId.isNullOrBlank() || version <= 0) return false
    // Versions at or below the tombstone are rejected even when above the current version. With
    // tombstone 7 and current 3, version 7 fails and 8 passes.
    if (tombstoneVersion != null && version <= tombstoneVersion) return false
    return version > currentVersion
}

internal fun shouldApplyDynamicPostDetailMutation(
    expectedDynamicPostId: String,
    expectedGeneration: Long,
    capturedAuthorizationEpoch: Long,
    currentDynamicPostId: String?,
    currentGeneration: Long,
    currentAuthorizationEpoch: Long,
): Boolean =
    expectedDynamicPostId == currentDynamicPostId &&
        expectedGeneration == currentGeneration &&
        shouldApplyDynamicPostNetworkResult(capturedAuthorizationEpoch, currentAuthorizationEpoch)

internal fun shouldApplyDynamicPostDetailTarget(
    expectedDynamicPostId: String,
    capturedAuthorizationEpoch: Long,
    currentDynamicPostId: String?,
    currentAuthorizationEpoch: Long,
): Boolean =
    expectedDynamicPostId == currentDynamicPostId &&
        shouldApplyDynamicPostNetworkResult(capturedAuthorizationEpoch, currentAuthorizationEpoch)

internal fun shouldRefreshDynamicPostsForFriendAgreement(
    agree: Boolean,
    eventRecipientUserId: Int,
    currentUserId: Long,
): Boolean = agree && shouldProcessDynamicPostRecipient(eventRecipientUserId, currentUserId)

internal fun shouldContinueDynamicPostAccountWork(
    capturedEpoch: Long,
    currentEpoch: Long,
    expectedUserId: Long,
    currentUserId: Long,
    expectedSessionToken: String,
    currentSessionToken: String?,
): Boolean = expectedUserId > 0L && capturedEpoch == currentEpoch &&
    expectedUserId == currentUserId && expectedSessionToken.isNotBlank() &&
    expectedSessionToken == currentSessionToken

// Replaces cards already present (keeping their position) and appends new ones in order.
internal fun mergeDynamicPostCards(
    existing: List<DynamicPostCardItem>,
    incoming: List<DynamicPostCardItem>,
): List<DynamicPostCardItem> {
    val merged = existing.toMutableList()
    // New ids are indexed as they are appended, so a repeated id in incoming replaces the earlier
    // copy. Existing [a, b] plus incoming [b', c, c'] gives [a, b', c'].
    val indexById = existing.mapIndexed { index, item -> item.id to index }.toMap().toMutableMap()
    incoming.forEach { item ->
        val index = indexById[item.id]
        if (index == null) {
            indexById[item.id] = merged.size
            merged += item
        } else {
            merged[index] = item
        }
    }
    return merged
}

internal fun finishInvalidatedDynamicPostRefresh(
    state: DynamicPostFeedState,
    requestGeneration: Long,
    requestSessionEpoch: Long,
    currentSessionEpoch: Long,
): DynamicPostFeedState =
    if (state.generation == requestGeneration && requestSessionEpoch == currentSessionEpoch){
        state.copy(refreshing = false, loadingMore = false)
    } else state

internal fun shouldPreserveDynamicPostDetailDuringRefresh(
    previous: DynamicPostDetailState,
    dynamicPostId: String,
    preserveExisting: Boolean,
): Boolean = preserveExisting && previous.dynamicPostId == dynamicPostId && previous.item != null

internal fun prepareDynamicPostDetailRefresh(
    previous: DynamicPostDetailState,
    dynamicPostId: String,
    generation: Long,
    preserveExisting: Boolean,
): DynamicPostDetailState =
    if (shouldPreserveDynamicPostDetailDuringRefresh(previous, dynamicPostId, preserveExisting)) previous.copy(
        loading = false,
        refreshing = false,
        message = null,
        commentCursor = null,
        generation = generation,
    ) else DynamicPostDetailState(dynamicPostId = dynamicPostId, loading = true, generation = generation)

internal fun dynamicPostCommentsAtRefreshStart(
    existing: List<DynamicPostComment>,
    reset: Boolean,
    preserveExistingOnReset: Boolean,
): List<DynamicPostComment> = if (reset && !preserveExistingOnReset) emptyList() else existing

internal fun shouldAcknowledgeDynamicPostInteractions(
    pageVisible: Boolean,
): Boolean = pageVisible

internal fun shouldAcknowledgeDynamicPostView(
    pageVisible: Boolean,
): Boolean = pageVisible

internal fun shouldApplyDynamicPostNetworkResult(
    capturedAuthorizationEpoch: Long,
    currentAuthorizationEpoch: Long,
): Boolean = capturedAuthorizationEpoch == currentAuthorizationEpoch

internal fun shouldApplyDynamicPostRedDot(
    capturedGeneration: Long,
    currentGeneration: Long,
): Boolean = capturedGeneration == currentGeneration

internal fun shouldProcessDynamicPostRecipient(
    eventRecipientUserId: Int,
    currentUserId: Long,
): Boolean = currentUserId > 0L && eventRecipientUserId.toLong() == currentUserId

internal fun shouldRestartDynamicPostFeedForEvent(
    initialized: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
): Boolean = initialized || refreshing || loadingMore

internal fun shouldShowDynamicPostRefreshIndicator(
    hasCachedItems: Boolean,
    userInitiated: Boolean,
    indicatorAlreadyVisible: Boolean,
): Boolean = !hasCachedItems || userInitiated || indicatorAlreadyVisible
