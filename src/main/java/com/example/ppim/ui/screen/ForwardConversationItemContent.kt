package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.ui.viewmodel.MainViewModel

// Row content for one conversation in the forward target list.
class ForwardConversationItemContent(
    val items: List<ConversationWithOnlineStatus>,
    val selectedConvIds: SnapshotStateList<Int>,
    val mainViewModel: MainViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        val conversation = item.conversation
        // Reading the snapshot list here makes this row recompose whenever the selection changes.
        val isSel = selectedConvIds.contains(conversation.id)
        // At most 10 conversations can be selected; selected rows stay enabled so they can be deselected.
        val isMax = selectedConvIds.size >= 10
        // Keyed on selection, row and limit so the handler is rebuilt whenever one changes; an
        // unkeyed cached handler would keep acting on the old selected or full state.
        val onToggle = remember(isSel, conversation, isMax) { ForwardConversationToggle(isSel, selectedConvIds, conversation, isMax) }
        ForwardConversationItem(
            item,
            mainViewModel.configManager,
            isSel,
            isSel || !isMax,
            onToggle
        )
    }
}
