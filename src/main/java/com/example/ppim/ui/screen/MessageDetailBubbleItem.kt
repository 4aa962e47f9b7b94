/*
 * Renders one message in the detail list as a full-width card with 12 dp rounded corners, inset by
 * the page's horizontal padding and a small vertical gap. As a LazyItemScope extension, it can
 * only be called inside a lazy list item.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.data.local.entity.MessageEntity
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.MessageDetailViewModel

@Composable
internal fun LazyItemScope.MessageDetailBubbleItem(
    msg: MessageEntity,
    viewModel: MessageDetailViewModel
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        // MessageDetailBubble draws all of the message content from the unchanged message and view
        // model; this item adds only the card around it.
        MessageDetailBubble(msg = msg, viewModel = viewModel)
    }
}
