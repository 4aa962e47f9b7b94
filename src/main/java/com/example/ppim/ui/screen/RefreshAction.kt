/*
 * Provides a refresh icon button for a row scope that asks the FriendViewModel to reload the block
 * list.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.ppim.ui.viewmodel.FriendViewModel

internal class RefreshAction(
    private val viewModel: FriendViewModel,
    private val isLoading: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading isLoading.value during composition makes the button recompose when loading
        // changes. The button stays disabled while a load is running, so this button cannot start
        // a second reload.
        IconButton(
            onClick = { viewModel.loadBlocks() },
            enabled = !isLoading.value,
            content = { Icon(imageVector = Icons.Default.Refresh, contentDescription = null) }
        )
    }
}
