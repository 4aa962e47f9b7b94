/*
 * Composes one conversation row inside a lazy list. It takes the item at the given index and
 * builds a memoized click handler for that item's conversation. It then draws the list item and
 * adds an indented divider below it. The divider is left out once the index reaches the last index
 * of the matched list.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationEntity
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.ui.theme.Dimensions

@Composable
public fun LazyItemScope.ConversationRowItem(
    index: Int,
    items: List<ConversationWithOnlineStatus>,
    configManager: ConfigManager,
    searchKeyword: String?,
    onConversationClick: Function3<String, Int, String, Unit>,
    matchedConversations: List<*>
) {
    val item: ConversationWithOnlineStatus = items[index]
    val conversation: ConversationEntity = item.conversation
    // Keying the remember on the conversation and the callback keeps the same handler instance
    // across recompositions until either of them changes.
    val onClick: () -> Unit = remember(conversation, onConversationClick) {
        ConversationClickAction(conversation, onConversationClick)
    }
    ConversationListItem(item, configManager, searchKeyword, onClick)
    // With three matched conversations lastIndex is 2, so rows 0 and 1 get a divider and row 2
    // does not; an empty list gives -1, so no row gets one.
    if (index < matchedConversations.lastIndex) {
        // Indent the divider so it starts at the text next to the avatar
        HorizontalDivider(
            modifier = Modifier.padding(
                start = Dimensions.pagePaddingHorizontal + Dimensions.avatarL + Dimensions.spaceM,
                end = Dimensions.pagePaddingHorizontal
            ),
            thickness = Dimensions.borderThin,
            color = MaterialTheme.colorScheme.outline
        )
    }
}
