/*
 * Renders one received request in a lazy list: it looks the request up by index, shows it as a
 * card with approve and reject actions, then adds spacing below.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.ppim.data.remote.dto.FriendRequestDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * ReceivedRequestsItem - NewFriendsScreen 辅助类
 */
internal class ReceivedRequestsItem(
    private val items: List<FriendRequestDto>,
    private val viewModel: FriendViewModel,
    private val onHandle: (Int, Boolean) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        // Both actions are remembered per handler and request, so recomposition reuses the same
        // action objects unless either of them changes.
        FriendRequestCard(
            request = request,
            configManager = viewModel.configManager,
            isSent = false,
            onApprove = remember(onHandle, request) { ReceivedRequestAcceptAction(onHandle, request) },
            onReject = remember(onHandle, request) { ReceivedRequestRejectAction(onHandle, request) }
        )
        // The gap follows every card, including the last one.
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(Dimensions.spaceM))
    }
}
