/*
 * Draws the final row of a lazy notice list as a full-width, vertically padded box whose centered
 * content depends on one boolean state. A spinner is shown while more notices can load, and a
 * muted end-of-list label otherwise.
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
import com.example.ppim.ui.theme.Dimensions

// 列表底部：还有更多时显示加载圈，否则显示“没有更多公告”
internal class NoticesFooterItem(private val noticesHasMore: State<Boolean>) {
    /**
     * Declared as an extension on LazyItemScope so an instance can be invoked inside a lazy list
     * item block, though the scope itself is never used.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Dimensions.spaceM),
            contentAlignment = Alignment.Center
        ) {
            // Reading the value during composition subscribes the footer to this flag, so it
            // recomposes and swaps the spinner for the label as soon as the flag turns false.
            if (noticesHasMore.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Text("没有更多公告", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
