/*
 * Builds the bottom send bar of the forward-message flow. ForwardMessageScreen4 slides the bar in
 * from below while at least one conversation id is selected. ForwardMessageScreen4Content lays out
 * an optional error line above a full-width send button. Pressing the button passes the message
 * ids, both view models and the completion callback to forwardMessages, with lambdas that write
 * the caller's isForwarding state and this bar's local error text. Because the caller owns
 * isForwarding, the caller's state decides whether the button is enabled and which label it shows.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.ui.viewmodel.MainViewModel

/**
 * Draws an error in the theme's error colour at bodySmall size, for the line above the send
 * button.
 */
@Composable
internal fun ErrorMessageText(errorMessage: String) {
    Text(
            text = errorMessage,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Wraps the send bar in AnimatedVisibility keyed on the selection. The bar appears when the first
 * id is added and animates out when the last one is removed.
 */
@Composable
internal fun ForwardMessageScreen4(
        selectedConvIds: SnapshotStateList<Int>,
        selectedConversations: List<ConversationWithOnlineStatus>,
        chatViewModel: ChatViewModel,
        mainViewModel: MainViewModel,
        messageIds: List<String>,
        onForwardComplete: () -> Unit,
        isForwarding: MutableState<Boolean>
) {
    // Passing the lambda's own argument as the offset starts and ends the slide a full bar height
    // below the resting position, so the bar rises from the bottom edge.
    AnimatedVisibility(
            visible = selectedConvIds.isNotEmpty(),
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
    ) {
        ForwardMessageScreen4Content(
                selectedConversations = selectedConversations,
                selectedConvIds = selectedConvIds,
                chatViewModel = chatViewModel,
                mainViewModel = mainViewModel,
                messageIds = messageIds,
                onForwardComplete = onForwardComplete,
                isForwarding = isForwarding
        )
    }
}

@Composable
internal fun ForwardMessageScreen4Content(
        selectedConversations: List<ConversationWithOnlineStatus>,
        selectedConvIds: SnapshotStateList<Int>,
        chatViewModel: ChatViewModel,
        mainViewModel: MainViewModel,
        messageIds: List<String>,
        onForwardComplete: () -> Unit,
        isForwarding: MutableState<Boolean>
) {
    // The error text is null until forwardMessages reports one, and null hides the error line. It
    // is remembered only while the content is composed, so it resets once the bar animates out and
    // leaves composition.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The navigation-bar inset padding keeps the button above the system navigation bar. The extra
    // bottom spacing is added after the horizontal page padding.
    Box(
            modifier =
                    Modifier.fillMaxWidth()
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .padding(Dimensions.pagePaddingHorizontal)
                            .padding(bottom = Dimensions.spaceM)
    ) {
        Column {
            errorMessage?.let { ErrorMessageText(errorMessage = it) }

            Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
            ) {
                // forwardMessages gets isForwarding twice: once as the state itself and once as a
                // setter lambda. The last lambda stores any message it passes into errorMessage,
                // which recomposes the error line.
                Button(
                        onClick = {
                            forwardMessages(
                                    messageIds,
                                    chatViewModel,
                                    mainViewModel,
                                    onForwardComplete,
                                    isForwarding,
                                    { isForwarding.value = it },
                                    { errorMessage = it }
                            )
                        },
                        enabled = !isForwarding.value,
                        modifier = Modifier.fillMaxWidth()
                ) {
                    // While isForwarding is true, the button is disabled and shows the sending
                    // label. This stops a second tap from starting another forward.
                    Text(if (isForwarding.value) "发送中..." else "发送")
                }
            }
        }
    }
}
