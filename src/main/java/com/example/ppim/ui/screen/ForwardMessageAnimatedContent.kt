/*
 * Renders the bottom forward bar shown inside an AnimatedVisibility: a horizontally scrollable
 * strip of overlapping avatars for the chosen conversations, and a button that forwards the given
 * message ids to them. The caller shares two pieces of state with it: selectedConvIds holds the
 * send targets and isForwarding is the in-flight flag. A tap sets the flag and calls
 * ChatViewModel.forwardMessages. On success the callback clears the flag, shows any warning toast
 * and calls onForwardComplete. On error it clears the flag and shows an error toast, leaving the
 * bar in place. Avatars come from selectedConversations while targets come from selectedConvIds,
 * so these are separate inputs.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.ui.viewmodel.MainViewModel

/**
 * AnimatedVisibility 的底部转发栏内容。
 */
@Composable
private fun AnimatedVisibilityScope.ForwardMessageAnimatedContent(
    messageIds: List<String>,
    selectedConversations: List<ConversationWithOnlineStatus>,
    selectedConvIds: SnapshotStateList<Int>,
    isForwarding: MutableState<Boolean>,
    chatViewModel: ChatViewModel,
    mainViewModel: MainViewModel,
    onForwardComplete: () -> Unit
) {
    Surface(
        tonalElevation = 3.dp,
        shadowElevation = 8.dp
    ) {
        // 选中会话头像显示
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceM
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // 选中会话头像（可横向滚动，头像相互重叠）
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy((-8).dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only the first five conversations get an avatar; the displayed name uses the
                // remark unless it is null or blank, so a remark of only spaces falls back to the
                // conversation name.
                selectedConversations.take(5).forEach { conv ->
                    PPAvatar(
                        name = conv.conversation.remark?.takeIf { it.isNotBlank() }
                            ?: conv.conversation.name,
                        size = 36.dp,
                        fileKey = conv.conversation.avatarStorageKey,
                        configManager = mainViewModel.configManager
                    )
                }
                // The overflow badge counts the hidden ones: with 7 selected, five avatars are
                // drawn and the badge reads "+2"; with exactly 5, no badge appears.
                if (selectedConversations.size > 5) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "+${selectedConversations.size - 5}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Fixed gap so the weighted avatar strip never runs into the button.
            Spacer(modifier = Modifier.width(Dimensions.spaceM))

            // 发送按钮（转发）
            val forward = remember(chatViewModel, messageIds, onForwardComplete) {
                {
                    // The remember keys leave out selectedConvIds and isForwarding, but the lambda
                    // reads both state objects at click time, so the cached lambda still sees the
                    // latest selection and flag; empty selections and repeat taps during a send do
                    // nothing.
                    if (selectedConvIds.isNotEmpty() && !isForwarding.value) {
                        // The flag is set before the call, so a second tap that lands before
                        // recomposition is rejected by the check above.
                        isForwarding.value = true
                        // toList() copies the ids at tap time, so changing the selection while the
                        // request runs does not alter its targets.
                        chatViewModel.forwardMessages(
                            msgIds = messageIds,
                            toConvIds = selectedConvIds.toList(),
                            onSuccess = { warning ->
                                isForwarding.value = false
                                warning?.let { com.example.ppim.ui.components.PPToastManager.showSuccess(it) }
                                onForwardComplete()
                            },
                            onError = { error ->
                                isForwarding.value = false
                                com.example.ppim.ui.components.PPToastManager.showError(error)
                            }
                        )
                    }
                }
            }
            // Enabled depends only on the in-flight flag; with nothing selected the button stays
            // clickable, but the guard in forward ignores the tap.
            Button(
                onClick = forward,
                enabled = !isForwarding.value,
                shape = MaterialTheme.shapes.medium,
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp)
            ) {
                // The label reads the live count and flag here, so it recomposes whenever either
                // one changes.
                ForwardMessageSendButtonContent(
                    selectedCount = selectedConvIds.size,
                    isForwarding = isForwarding.value
                )
            }
        }
    }
}
