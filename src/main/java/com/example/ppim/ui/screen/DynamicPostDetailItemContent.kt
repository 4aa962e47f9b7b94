/*
 * Draws the post header inside a lazy list item from the fields of a single detail item, and keeps
 * no state of its own. The view model is used only for the config manager handed to the avatar.
 * The profile callback receives the author's user_id from either the avatar or the name column.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ppim.data.remote.dto.DynamicPostDetailItem
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.formatDynamicPostTime
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

// Post header item: title, content, author row and stats, followed by a divider.
internal class DynamicPostDetailItemContent(
    private val item: DynamicPostDetailItem,
    private val viewModel: DynamicPostViewModel,
    private val onNavigateToProfile: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
                // A blank title, such as one of only whitespace, skips both the text and its 10dp
                // spacer, so the content starts right at the top padding.
                if (item.title.isNotBlank()) {
                    Text(
                        text = item.title,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // Content follows the same rule, so the 14dp gap before the author row appears
                // only when content is shown.
                if (item.content.isNotBlank()) {
                    Text(
                        text = item.content,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(14.dp))
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Tapping the 40dp avatar opens the author's profile, and the config manager
                    // passed here comes from the view model.
                    PPAvatar(
                        avatarUrl = item.user_avatar,
                        name = item.user_name,
                        size = 40.dp,
                        onClick = { onNavigateToProfile(item.user_id) },
                        configManager = viewModel.configManager,
                    )
                    Spacer(Modifier.width(9.dp))
                    // A weight of 1f stretches the name and time column over the rest of the row,
                    // which makes that whole area a second tap target for the same profile
                    // navigation.
                    Column(
                        modifier = Modifier.weight(1f).clickable { onNavigateToProfile(item.user_id) },
                    ) {
                        Text(item.user_name, fontWeight = FontWeight.SemiBold)
                        Text(
                            formatDynamicPostTime(item.created_at),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                DynamicPostDetailStatsRow(item.like_count, item.comment_count)
            }
            // The divider sits outside the padded column, so it spans the full width of the item
            // and is drawn in onSurface at 14% opacity.
            HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.14f))
        }
    }
}
