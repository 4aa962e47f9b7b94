/*
 * Draws a rounded card for the conversation info held in an observed Compose State, so the card
 * recomposes whenever that value changes. One row shows a small type icon, then an avatar, then
 * the name in the remaining width. While the info is null, nothing is drawn.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPSystemNotificationAvatar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.MessageDetailViewModel

/**
 * The LazyItemScope receiver means this can only be called from a lazy list item. The view model
 * is used only for its configManager, which is passed to the avatar.
 */
@Composable
internal fun LazyItemScope.MessageDetailItem(
    convInfo: State<MessageDetailViewModel.ConvInfo?>,
    viewModel: MessageDetailViewModel,
) {
    // Reading convInfo.value here subscribes this composable to the State, and a null value leaves
    // the item empty.
    convInfo.value?.let { info ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(
                modifier = Modifier.padding(Dimensions.spaceM),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Type 1 gets the Groups outline and every other value gets Person. This choice is
                // separate from the avatar choice below, so type 2 shows Person beside the system
                // avatar.
                Icon(
                    imageVector = if (info.type == 1) Icons.Outlined.Groups else Icons.Outlined.Person,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Only type 2 uses the system-notification avatar, which is given nothing but a
                // size.
                if (info.type == 2) {
                    PPSystemNotificationAvatar(size = 40.dp)
                } else {
                    PPAvatar(
                        name = info.name,
                        size = 40.dp,
                        fileKey = info.avatarKey,
                        configManager = viewModel.configManager,
                    )
                }
                // weight(1f) gives the name whatever width is left after the 20 dp icon, the 40 dp
                // avatar and the two 12 dp gaps.
                Text(
                    text = info.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}
