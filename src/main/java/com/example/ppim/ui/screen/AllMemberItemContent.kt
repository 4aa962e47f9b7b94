/*
 * Renders one tappable row of a mention-member list, showing the member's avatar and display name,
 * with a divider underneath. The class holds the member and the callback, and its invoke operator
 * is called from a lazy list item so the instance can be used like a composable function. A tap
 * anywhere on the row passes the held member to onSelect.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.data.remote.dto.MentionMember
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.theme.Dimensions

internal class AllMemberItemContent(
    private val onSelect: (MentionMember) -> Unit,
    private val allMemberItem: MentionMember
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // clickable comes before padding, so the tappable area includes the 16 dp horizontal and
        // 10 dp vertical padding, not just the avatar and text.
        Row(modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(allMemberItem) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            PPAvatar(name = allMemberItem.display_name,
                size = 36.dp,
                fileKey = allMemberItem.avatar_storage_key)
            Text(text = allMemberItem.display_name, style = MaterialTheme.typography.bodyMedium)
        }
        // The divider is drawn after the Row, so it sits below it, inset 16 dp on each side to
        // line up with the row content.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp),
            thickness = Dimensions.borderThin, color = MaterialTheme.colorScheme.outline)
    }
}
