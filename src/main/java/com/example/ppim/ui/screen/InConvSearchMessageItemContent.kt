/*
 * Draws one row of in-conversation message search results inside a lazy list, built once with the
 * result list, keyword, view model and click callback and then called per index. The keyword goes
 * both to the row for highlighting and back out through the click callback.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.example.ppim.data.remote.dto.MessageDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.InConvSearchViewModel

import kotlin.collections.lastIndex

/**
 * Renders one message search result row; every row except the last is followed by a divider
 * inset past the avatar column.
 */
internal class InConvSearchMessageItemContent(
    private val items: List<MessageDto>,
    private val displayKeyword: String,
    private val viewModel: InConvSearchViewModel,
    private val onMessageClick: (MessageDto, String) -> Unit,
    private val messagesState: State<List<MessageDto>>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val message = items[index]
        InConvSearchMessageItem(
            dto = message,
            keyword = displayKeyword,
            manager = viewModel.configManager,
            onClick = { onMessageClick(message, displayKeyword) }
        )
        // Reading messagesState.value here makes the row recompose when that state changes. With 5
        // messages lastIndex is 4, so rows 0 to 3 get a divider.
        if (index < messagesState.value.lastIndex) {
            // The start inset adds page padding, avatar width and spacing, so the line starts
            // where the text column begins.
            HorizontalDivider(
                modifier = Modifier.padding(start = Dimensions.pagePaddingHorizontal + Dimensions.avatarL + Dimensions.spaceM, end = Dimensions.pagePaddingHorizontal),
                thickness = Dimensions.borderThin,
                color = MaterialTheme.colorScheme.outline
            )
        }
    }
}
