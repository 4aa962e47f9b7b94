/*
 * Renders one swipeable conversation row of a lazy list from its index, using lists and callbacks
 * held as constructor fields. It looks up the item, derives whether a divider follows, and wraps
 * the click, pin and delete callbacks into actions bound to that conversation before passing
 * everything to the row.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus

class ConversationListSwipeItemContent(
    private val items: List<ConversationWithOnlineStatus>,
    private val configManager: ConfigManager,
    private val conversations: List<ConversationWithOnlineStatus>,
    private val onConversationClick: (String, Int, String) -> Unit,
    private val onPinConversation: (Int, Boolean) -> Unit,
    private val onDeleteConversation: (Int) -> Unit
) {
    @Composable 
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val conversation = item.conversation
        // The divider is decided against conversations, not items. For example, with 4
        // conversations lastIndex is 3, so only index 3 and any later index get no divider.
        val showDivider = index < conversations.lastIndex
        // Each action is remembered and keyed on its callback and the conversation, so a new one
        // is made only when either changes.
        val onClick = remember(conversation, onConversationClick) { ConversationClickAction(conversation, onConversationClick) }
        val onPin = remember(onPinConversation, conversation) { ConversationPinAction(onPinConversation, conversation) }
        val onDelete = remember(onDeleteConversation, conversation) { ConversationDeleteAction(onDeleteConversation, conversation) }
        SwipeableConversationItem(
            status = item,
            manager = configManager,
            showDivider = showDivider,
            onClick = onClick,
            onPin = onPin,
            onDelete = onDelete
        )
    }
}
