/*
 * Draws the footer row of the chat list: a small spinner while older messages load, or an
 * end-of-history label once none remain. It reads `.value` of the three State objects from the
 * caller inside composition, so it redraws when loading, paging or the message list changes.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.ui.theme.Dimensions

@Composable
internal fun LazyItemScope.ChatLoadMoreFooter(
    isLoading: State<Boolean>,
    hasMore: State<Boolean>,
    messages: State<List<MessageEntity>>
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Dimensions.spaceM),
        contentAlignment = Alignment.Center
    ) {
        // Loading is checked first, so the spinner shows during a fetch even if hasMore is already
        // false.
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 2.dp
            )
        } else if (!hasMore.value && messages.value.isNotEmpty()) {
            // The label needs both no further pages and at least one message, so an empty chat
            // gets only the padded empty box.
            Text(
                text = "没有更多消息了",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
