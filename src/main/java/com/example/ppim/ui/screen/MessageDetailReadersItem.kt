/*
 * Renders the readers section of a message detail list as a rounded, full-width card that holds a
 * title above the readers content. The caller passes State holders rather than plain values, so
 * the reads happen in this item, and a change to the conversation type, readers state or load-more
 * flag recomposes it. Paging goes back to the view model: ReadersContent gets a callback that
 * calls loadMoreReaders.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.MessageDetailViewModel

@Composable
internal fun LazyItemScope.MessageDetailReadersItem(
    viewModel: MessageDetailViewModel,
    convType: State<Int>,
    readersState: State<MessageDetailViewModel.ReadersState>,
    readersLoadingMore: State<Boolean>
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier.padding(Dimensions.spaceM)
        ) {
            // The first title is chosen only when convType is exactly 0; every other value,
            // including negatives, gets the second.
            val sectionTitle = if (convType.value == 0) "\u9605\u8bfb\u72b6\u6001" else "\u8c01\u8bfb\u4e86\u6b64\u6d88\u606f"
            Text(
                sectionTitle,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(Dimensions.spaceS))
            // Each recomposition passes ReadersContent the current snapshot of both states, and
            // the view model's configManager is handed through unchanged.
            ReadersContent(
                state = readersState.value,
                isLoadingMore = readersLoadingMore.value,
                onLoadMore = { viewModel.loadMoreReaders() },
                configManager = viewModel.configManager
            )
        }
    }
}
