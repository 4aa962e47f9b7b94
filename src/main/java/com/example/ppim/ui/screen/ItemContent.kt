/*
 * Renders one row of a lazy list of blocked users. It shows the FriendDto at the given index as a
 * BlacklistUserCard, passes unblock and delete actions to the FriendViewModel, and reports results
 * through PPToastManager toasts.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * Content of one blacklisted user in the lazy list.
 */
internal class ItemContent(
    private val items: List<*>,
    private val viewModel: FriendViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. The cast throws ClassCastException if the element is
        // not a FriendDto.
        val user = items[index] as FriendDto
        // Both callbacks convert the card's id with toInt before calling the view model. A success
        // toast appears only when the returned message is non-null, while every error is shown.
        BlacklistUserCard(
            dto = user,
            configManager = viewModel.configManager,
            onUnblock = { userId ->
                viewModel.unblockFriend(
                    userId = userId.toInt(),
                    onSuccess = { if (it != null) PPToastManager.showSuccess(it) },
                    onError = { PPToastManager.showError(it) }
                )
            },
            onDelete = { userId ->
                viewModel.deleteFriend(
                    userId = userId.toInt(),
                    onSuccess = { if (it != null) PPToastManager.showSuccess(it) },
                    onError = { PPToastManager.showError(it) }
                )
            }
        )
        // Spacing after each card separates consecutive rows.
        Spacer(modifier = Modifier.height(Dimensions.spaceM))
    }
}
