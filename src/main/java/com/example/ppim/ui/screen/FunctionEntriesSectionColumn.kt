/*
 * Builds the column of group function rows: a card-name row, a notices row and, for callers whose
 * my_role is at least 1, a settings row. Each row is wired to a callback given at construction.
 * invoke reads only constructor values, so the rows shown change only when a new instance is built
 * with other arguments.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.data.remote.dto.GroupDto

internal class FunctionEntriesSectionColumn(
    private val canEditNickname: Boolean,
    private val groupInfo: GroupDto,
    private val onCardNameClick: () -> Unit,
    private val onNoticesClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
) {
    // Content of the card holding the group function entries.
    @Composable
    fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // When editing is allowed, the subtitle is my_card_name, or a fixed placeholder if
            // that name is null, empty or whitespace only, so "  " shows the placeholder. When
            // editing is not allowed, a fixed notice is shown whatever the name is.
            val cardNameSubtitle = if (canEditNickname) {
                groupInfo.my_card_name?.takeIf { !it.isBlank() } ?: "未设置"
            } else {
                "管理员已禁止修改"
            }
            FunctionEntryItem(Icons.Outlined.Badge, "我的群名片", cardNameSubtitle, canEditNickname, onCardNameClick)
            // Dividers are inset 56.dp from the start and use the theme's outlineVariant colour.
            HorizontalDivider(
                modifier = Modifier.padding(start = 56.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            FunctionEntryItem(Icons.Outlined.Campaign, "群公告", "查看群公告", onClick = onNoticesClick)
            // Settings entry is shown for role 1 and above.
            if ((groupInfo.my_role ?: 0) >= 1) {
                // This divider sits inside the role check, so no trailing divider is drawn when
                // the settings row is hidden. A null my_role counts as 0 and hides both.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 56.dp),
                    color = MaterialTheme.colorScheme.outlineVariant,
                )
                FunctionEntryItem(Icons.Outlined.Settings, "群设置", "管理群组", onClick = onSettingsClick)
            }
        }
    }
}
