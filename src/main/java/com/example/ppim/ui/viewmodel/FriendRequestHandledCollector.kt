package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.ws.FriendRequestEvent
import kotlinx.coroutines.flow.FlowCollector

internal class FriendRequestHandledCollector(
    private val viewModel: DynamicPostViewModel
) : FlowCollector<FriendRequestEvent> {
    override suspend fun emit(value: FriendRequestEvent) {
        // Other friend request events are ignored; only a handled request can trigger a refresh
        // here.
        val event = value as? FriendRequestEvent.RequestHandled ?: return
        if (
            !shouldRefreshDynamicPostsForFriendAgreement(
                agree = event.agree,
                eventRecipientUserId = event.recipientUserId,
                currentUserId = viewModel.currentUserId
            )
        ) {
            return
        }

        // A new epoch makes results of requests started before this change stale.
        viewModel.authorizationEpoch++
        viewModel.refreshIfInitialized(DynamicPostFeedTab.FRIENDS)
        viewModel.refreshLoadedUserFeed(event.peerId)

        // If a detail is open, it is reloaded silently because its access may have changed.
        viewModel._detail.value.dynamicPostId?.let { viewModel.refreshDetailSilently(it) }
        viewModel.refreshInteractionsAfterAccessChange(limitedMutationInFlight = false)
        viewModel.loadFriends()
    }
}
