/*
 * Draws one search-result group of a lazy list from its index: it looks up the group, builds a
 * click action for it, and renders the group's row with the search keyword. It adds an inset
 * divider after the row unless the index is at or past the last index of matchedMessageGroups. The
 * state it shares is held as constructor fields, so the lazy list only supplies the index.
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
import com.example.ppim.data.remote.dto.SearchConversationGroup
import com.example.ppim.ui.theme.Dimensions

class ConversationListItemContent(
    private val items: List<SearchConversationGroup>,
    private val searchKeyword: String?,
    private val configManager: ConfigManager,
    private val onSearchMessageClick: (String, Int, String, String, String) -> Unit,
    private val onInConvSearchClick: (String, Int, String) -> Unit,
    private val matchedMessageGroups: List<SearchConversationGroup>
) {
    @Composable 
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val group = items[index]
        // The click action is rebuilt only when the group, either callback or the keyword changes,
        // so recomposing with the same inputs reuses one instance.
        val onItemClick = remember(group, onSearchMessageClick, searchKeyword, onInConvSearchClick) {
            SearchMessageClickAction(
                group,
                onSearchMessageClick,
                searchKeyword,
                onInConvSearchClick
            )
        }
        SearchMessageGroupItem(
            group = group,
            searchQuery = searchKeyword.orEmpty(),
            manager = configManager,
            onClick = onItemClick
        )
        // The check uses matchedMessageGroups rather than items. With three matched groups
        // lastIndex is 2, so indexes 0 and 1 get a divider and index 2 does not. The start inset
        // adds page padding, avatar width and spacing so the line begins past the avatar.
        if (index < matchedMessageGroups.lastIndex) {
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
}
