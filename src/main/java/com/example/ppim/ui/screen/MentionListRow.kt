/*
 * Draws one mention candidate as a tappable row with the member's avatar and display name,
 * followed by a divider unless the row is the last in the list. A tap anywhere on the row passes
 * that member to onSelect. The members list is read only to find its last index.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppim.data.remote.dto.MentionMember
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.theme.Dimensions

@Composable
internal fun MentionListRow(
    member: MentionMember,
    index: Int,
    onSelect: (MentionMember) -> Unit,
    members: List<MentionMember>
) {
    // The clickable modifier comes before padding, so the 16 by 10 dp padding is part of the tap
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(member) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PPAvatar(
            name = member.display_name,
            size = 36.dp,
            fileKey = member.avatar_storage_key
        )
        Text(
            text = member.display_name,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // With 3 members lastIndex is 2, so rows 0 and 1 get a divider and row 2 does not.
    if (index < members.lastIndex) {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = Dimensions.borderThin,
            color = MaterialTheme.colorScheme.outline
        )
    }
}
