/*
 * Applies friend-relation socket events to the post view model when
 * shouldProcessDynamicPostRecipient accepts them for the current user. Blocked or deleted removes
 * the friend as an author and unblocked restores them. Other actions do nothing.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.repository.ChatRepository
import kotlinx.coroutines.flow.FlowCollector

internal class FriendRelationCollector(
    private val viewModel: DynamicPostViewModel
) : FlowCollector<ChatRepository.FriendRelationWsEvent> {
    override suspend fun emit(value: ChatRepository.FriendRelationWsEvent) {
        if (!shouldProcessDynamicPostRecipient(value.recipientUserId, viewModel.currentUserId)) return
        when (value.action) {
            "blocked", "deleted" -> viewModel.removeAuthor(value.friendId)
            "unblocked" -> viewModel.restoreAuthor(value.friendId)
        }
    }
}
