/*
 * Shows a full-width clickable row with a centred label in the primary colour inside a lazy list.
 * Tapping the row calls the supplied load-more callback.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ppim.ui.theme.Dimensions

@Composable
public fun LazyItemScope.LoadMoreSearchItem(onLoadMoreSearchResults: () -> Unit) {
    // The clickable modifier comes before padding, so the vertical padding is part of the touch
    // area and taps just above or below the text still trigger the callback.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onLoadMoreSearchResults() }
            .padding(vertical = Dimensions.spaceM),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "加载更多聊天记录",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
