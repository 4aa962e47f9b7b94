/*
 * Renders one sent request in a lazy list as a card without actions, looked up by index from items
 * and followed by fixed spacing; only configManager is taken from the view model.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ppim.data.remote.dto.FriendRequestDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * SentRequestsItem - NewFriendsScreen 辅助类
 */
internal class SentRequestsItem(
    private val items: List<FriendRequestDto>,
    private val viewModel: FriendViewModel
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Sent requests get no accept or reject callbacks, only isSent = true.
        FriendRequestCard(
            request = items[index],
            configManager = viewModel.configManager,
            isSent = true
        )
        // Uses the same Dimensions.spaceM gap as the received list, so both tabs space their cards
        // alike.
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(Dimensions.spaceM))
    }
}
