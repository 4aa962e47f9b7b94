/*
 * Builds the per-index content for a lazy list of public group search results. Each result is
 * drawn by PublicGroupItem with the view model's configManager. Clicking a result runs a
 * SelectGroupAction, which writes into the three dialog states that the caller passes in.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ppim.data.remote.dto.GroupSearchDto
import com.example.ppim.ui.viewmodel.GroupViewModel

internal class SearchItemContent(private val items: List<GroupSearchDto>, private val viewModel: GroupViewModel, private val selectedGroup: MutableState<GroupSearchDto?>, private val applyMessage: MutableState<String>, private val showApplyDialog: MutableState<Boolean>) {
    /**
     * The index must lie within items, since items[index] throws for an index out of range.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index];
        val updatedConfigManager = viewModel.configManager;
        // The click action is kept across recompositions as long as the item stays the same
        val onClick = remember(item) {
            SelectGroupAction(item, selectedGroup, applyMessage, showApplyDialog)
        };
        PublicGroupItem(item, updatedConfigManager, onClick);
    }
}
