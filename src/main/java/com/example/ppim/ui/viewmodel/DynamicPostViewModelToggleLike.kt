/*
 * Sends the like or unlike request for toggleLike, rolls the optimistic change back on a failure
 * that still owns the post's pending mutation, and always releases that mutation record in the
 * same session.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.util.Resource

internal suspend fun DynamicPostViewModel.toggleLikeRequest(
    item: DynamicPostDetailItem,
    epoch: Long,
    mutationGeneration: Long,
    generation: Long,
    accessEpoch: Long
) {
    try {
        // The direction follows item, the state before the optimistic flip.
        val result = if (item.liked) repository.unlike(epoch, item.id) else repository.like(epoch, item.id)
        if (!isCurrent(result, epoch)) return
        if (result.resource is Resource.Error) {
            // The rollback and the message need the request to still be the newest toggle without
            // socket confirmation; the detail is restored only if its generation is unchanged.
            if (shouldRollbackDynamicPostLikeOnHttpError(pendingLikeMutations[item.id], mutationGeneration)) {
                if (isCurrentDetailMutation(item.id, generation, accessEpoch)) replaceDetailAndCounts(item)
                _message.value = result.resource.message
            }
        } else if (!isCurrentDetailMutation(item.id, generation, accessEpoch) && isCurrentDetailTarget(item.id, accessEpoch)) {
            // Success after the detail reloaded: a silent refresh replaces the outdated copy.
            refreshDetailSilently(item.id)
        }
    } finally {
        // Release the pending mutation only if it still belongs to this session and request.
        if (epoch == sessionEpoch) {
            val pending = clearDynamicPostLikeMutationIfCurrent(pendingLikeMutations[item.id], mutationGeneration)
            if (pending == null) pendingLikeMutations.remove(item.id) else pendingLikeMutations[item.id] = pending
            // Stays true while a newer pending record remains.
            _likeMutating.value = pending != null
        }
    }
}
