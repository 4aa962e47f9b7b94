/*
 * Fetches the first page of the friends or favorites feed and writes it into the given state flow.
 * A result is applied only if its session epoch is current and the flow's generation still equals
 * the captured one. If authorizationEpoch moved meanwhile, the refresh is closed out through
 * finishInvalidatedDynamicPostRefresh instead. On error, items are kept and the message is set.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal suspend fun DynamicPostViewModel.refreshDynamicPostFeed(
    tab: DynamicPostFeedTab,
    epoch: Long,
    flow: MutableStateFlow<DynamicPostFeedState>,
    generation: Long,
    accessEpoch: Long,
    acknowledgeView: Boolean
) {
    val outcome = when (tab) {
        DynamicPostFeedTab.FRIENDS -> repository.feed(epoch, null)
        DynamicPostFeedTab.FAVORITES -> repository.favorites(epoch, null)
    }
    // A changed generation means a later update now owns the flow, so this result must not
    // overwrite it.
    if (!isCurrent(outcome, epoch) || flow.value.generation != generation) return
    if (!shouldApplyDynamicPostNetworkResult(accessEpoch, authorizationEpoch)) {
        flow.update {
            finishInvalidatedDynamicPostRefresh(it, generation, epoch, sessionEpoch)
        }
        return
    }
    when (val resource = outcome.resource) {
        is Resource.Success -> {
            // A success with null data returns early and leaves the refreshing flags unchanged.
            val page = resource.data ?: return
            flow.update {
                it.copy(
                    initialized = true,
                    refreshIndicatorVisible = false,
                    refreshing = false,
                    nextCursor = page.next_cursor,
                    hasMore = page.has_more,
                    items = filterAuthoritative(page.items)
                )
            }
            // Only the friends tab is marked viewed, and only if the caller asked and
            // shouldAcknowledgeDynamicPostRefresh allows it for friendsFeedVisible.
            if (
                tab == DynamicPostFeedTab.FRIENDS &&
                acknowledgeView &&
                shouldAcknowledgeDynamicPostRefresh(friendsFeedVisible, refreshSucceeded = true)
            ) {
                markFriendsFeedViewed()
            }
        }
        is Resource.Error -> flow.update {
            it.copy(
                initialized = true,
                refreshIndicatorVisible = false,
                refreshing = false,
                error = resource.message
            )
        }
        else -> {}
    }
}
