/*
 * Shows one pinned message at a time in a single clickable row above a chat, choosing which one
 * from the set of message ids currently visible on screen. The chosen index drives everything
 * else: the preview text, the pinned-time label, the position badge and the two callbacks all read
 * the same `currentPinned` entity. Derived values are cached with `remember`, keyed on the fields
 * they read, so scrolling only redoes the index lookup. Tapping the row reports the shown message
 * through `onPinnedMessageClick`, and the close button reports it through `onUnpin`.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.PinnedMessageEntity
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.util.MessageContentHelper
import com.example.ppim.util.TimeUtils

/**
 * Pinned message bar.
 * Shows the first pinned message that is not currently visible, otherwise the last one.
 */
@Composable
fun PinnedMessagesBar(
    pinnedMessages: List<com.example.ppim.data.local.entity.PinnedMessageEntity>,
    visibleMessageIds: Set<String>,
    configManager: ConfigManager,
    onPinnedMessageClick: (com.example.ppim.data.local.entity.PinnedMessageEntity) -> Unit,
    onUnpin: (com.example.ppim.data.local.entity.PinnedMessageEntity) -> Unit
) {
    // Index of the first pinned message that's not currently visible, otherwise the last one
    val currentIndex = remember(pinnedMessages, visibleMessageIds) {
        // An empty list yields index 0, so `getOrNull` below returns null and nothing is drawn.
        if (pinnedMessages.isEmpty()) return@remember 0
        // Example: pins [a, b, c] with visible {a} gives index 1, so b is shown. With visible {a,
        // b, c} no pin qualifies, `indexOfFirst` returns -1 and `lastIndex` 2 is used.
        val firstUnviewed = pinnedMessages.indexOfFirst { it.messageId !in visibleMessageIds }
        if (firstUnviewed >= 0) firstUnviewed else pinnedMessages.lastIndex
    }
    // Returns early without emitting any UI when the index has no entry, which here only happens
    // for an empty list.
    val currentPinned = pinnedMessages.getOrNull(currentIndex) ?: return

    // Keyed on content and message type only, so parsing reruns when the message itself changes
    // and not on every scroll that alters `visibleMessageIds`.
    val pinnedContent = remember(currentPinned.content, currentPinned.msgType) {
        val json = MessageContentHelper.parseContent(currentPinned.content)
        MessageContentHelper.previewText(currentPinned.msgType, json, currentPinned.content)
    }
    val pinnedTime = remember(currentPinned.pinnedAt) {
        // A `pinnedAt` of zero or less produces an empty string, which hides the time label
        // further down.
        if (currentPinned.pinnedAt > 0) "置顶于 ${TimeUtils.formatShortDate(currentPinned.pinnedAt)}" else ""
    }
    // Example: with 3 pins and `currentIndex` 1 this is "2/3". A single pin gives an empty string,
    // so the badge is skipped.
    val count = if (pinnedMessages.size > 1) "${currentIndex + 1}/${pinnedMessages.size}" else ""
    // Caching the lambda keyed on the entity and callback hands `clickable` the same instance
    // across recompositions while both stay unchanged.
    val onTap = remember(currentPinned, onPinnedMessageClick) { { onPinnedMessageClick(currentPinned) } }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.PushPin,
                contentDescription = "置顶消息",
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.width(Dimensions.spaceS))
            if (count.isNotEmpty()) {
                Surface(
                    shape = MaterialTheme.shapes.extraSmall,
                    color = MaterialTheme.colorScheme.primary
                ) {
                    Text(
                        count,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
                Spacer(Modifier.width(Dimensions.spaceS))
            }
            // `weight(1f)` gives the preview whatever width is left, so the time label and close
            // button keep their space while long text is cut to one ellipsized line.
            Text(
                pinnedContent,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (pinnedTime.isNotEmpty()) {
                Text(
                    pinnedTime,
                    modifier = Modifier.padding(horizontal = Dimensions.spaceS),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The lambda captures the entity currently displayed, so unpinning always targets the
            // message the user sees in the bar.
            val onUnpinClick = remember(currentPinned, onUnpin) { { onUnpin(currentPinned) } }
            IconButton(
                onClick = onUnpinClick,
                modifier = Modifier.size(24.dp)
            ) {
                Icon(Icons.Default.Close, contentDescription = "取消置顶", modifier = Modifier.size(14.dp))
            }
        }
    }
}
