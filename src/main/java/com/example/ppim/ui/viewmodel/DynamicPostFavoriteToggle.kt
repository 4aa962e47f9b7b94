/*
 * Sends favorite or unfavorite depending on the item's current favorited flag, then reconciles
 * detail and the favorites feed with the outcome. Outcomes from an older session epoch are
 * dropped.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.util.Resource
import kotlinx.coroutines.flow.update

internal suspend fun DynamicPostViewModel.toggleFavoriteRequest(
    item: DynamicPostDetailItem,
    epoch: Long,
    generation: Long,
    accessEpoch: Long
) {
    try {
        val outcome = if (item.favorited) {
            repository.unfavorite(epoch, item.id)
        } else {
            repository.favorite(epoch, item.id)
        }
        if (!isCurrent(outcome, epoch)) return
        val resource = outcome.resource
        if (resource !is Resource.Error) {
            if (shouldApplyDynamicPostNetworkResult(accessEpoch, authorizationEpoch)) {
                // Refreshes detail only when it still shows this post but this call's generation
                // is no longer the current mutation.
                if (
                    !isCurrentDetailMutation(item.id, generation, accessEpoch) &&
                    isCurrentDetailTarget(item.id, accessEpoch)
                ) {
                    refreshDetailSilently(item.id)
                }
                refreshIfInitialized(DynamicPostFeedTab.FAVORITES)
            }
        } else {
            if (isCurrentDetailMutation(item.id, generation, accessEpoch)) {
                // Writes back the item as it was passed in, only while this call is still the
                // current mutation.
                _detail.update { it.copy(item = item) }
            }
            if (shouldApplyDynamicPostNetworkResult(accessEpoch, authorizationEpoch)) {
                refreshIfInitialized(DynamicPostFeedTab.FAVORITES)
            }
            _message.value = resource.message
        }
    } finally {
        // The epoch guard keeps a request from an earlier session from clearing a newer session's
        // flag.
        if (epoch == sessionEpoch) _favoriteMutating.value = false
    }
}
