/*
 * Shows each selected conversation as a removable input chip in a horizontally scrolling row,
 * followed by a limit warning and a divider. The chips are drawn from selectedConversations, but
 * removal and the warning work on selectedConvIds. Tapping a chip removes its id from the snapshot
 * list, and every composable reading that list recomposes.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.ui.theme.Dimensions

/**
 * 选中会话 chip 横向滚动区（Row），以及达到 10 个时的提示文本。
 * 点击 chip 会将该会话从选中列表中移除。
 */
@Composable
internal fun AnimatedVisibilityScope.SelectedConversationChips(
    selectedConvIds: SnapshotStateList<Int>,
    selectedConversations: List<ConversationWithOnlineStatus>
) {
    // Stacks the chip row, the optional limit warning and the divider from top to bottom.
    Column {
        // With horizontalScroll, many chips run past the screen width and can be scrolled instead
        // of wrapping to a new line. The row is padded after the scroll modifier.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceXS
                ),
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS),
            verticalAlignment = Alignment.Top
        ) {
            // One chip is drawn per conversation, in the order of selectedConversations. A remark
            // of "" or "  " counts as blank, so the chip falls back to the conversation name.
            selectedConversations.forEach { conv ->
                // 使用备注名，如果为空则使用昵称
                val displayName = conv.conversation.remark?.takeIf { it.isNotBlank() }
                    ?: conv.conversation.name
                val chipDisplayName = displayName
                // Each chip is drawn as selected. Clicking it removes every occurrence of the
                // conversation's id from the selection and passes the same trailingIcon to every
                // chip.
                InputChip(
                    selected = true,
                    onClick = { selectedConvIds.remove(conv.conversation.id) },
                    label = {
                        ChipLabel(chipDisplayName)
                    },
                    trailingIcon = forwardMessageScreenLambda2
                )
            }
        }
        // The warning counts ids, not drawn chips. It shows when exactly 10 are selected, or more.
        if (selectedConvIds.size >= 10) {
            Text(
                text = "最多选择 10 个会话",
                modifier = Modifier.padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceXS
                ),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        HorizontalDivider()
    }
}
