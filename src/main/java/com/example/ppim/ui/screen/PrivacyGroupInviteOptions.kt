/*
 * Shows three mutually exclusive choices for group invites inside a caller's Column, all bound to
 * one caller-owned MutableState<Int>. Each item is selected when the state equals its own code,
 * and tapping it writes that code. If the state holds none of 1, 2 or 0, no item shows as
 * selected.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.ppim.R
import com.example.ppim.ui.theme.Dimensions

/**
 * Keeps no state of its own, so writing allowGroupInvite recomposes whatever reads it, and each
 * item's selected flag is worked out again.
 */
internal class PrivacyGroupInviteOptions(
    private val allowGroupInvite: MutableState<Int>,
) {
    /**
     * As an extension on ColumnScope, this can only be called from inside a Column's content,
     * which stacks the items and dividers vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
            // Code 1 means friends may invite directly.
            PrivacyOptionItem(
                icon = Icons.Outlined.CheckCircle,
                title = stringResource(R.string.group_invite_allow),
                subtitle = "好友可直接邀请你进群",
                selected = allowGroupInvite.value == 1,
                onClick = { allowGroupInvite.value = 1 },
            )

            // This divider is inset 48.dp from the start, and one sits between each pair of items.
            HorizontalDivider(
                modifier = Modifier.padding(start = 48.dp),
                thickness = Dimensions.borderThin,
                color = MaterialTheme.colorScheme.outline,
            )

            // Code 2 means an invite needs the user's confirmation.
            PrivacyOptionItem(
                icon = Icons.AutoMirrored.Outlined.HelpOutline,
                title = stringResource(R.string.group_invite_need_confirm),
                subtitle = "需要你确认后才能加入",
                selected = allowGroupInvite.value == 2,
                onClick = { allowGroupInvite.value = 2 },
            )

            HorizontalDivider(
                modifier = Modifier.padding(start = 48.dp),
                thickness = Dimensions.borderThin,
                color = MaterialTheme.colorScheme.outline,
            )

            // The codes do not follow display order: forbidden is 0 even though it is shown last.
            PrivacyOptionItem(
                icon = Icons.Outlined.Block,
                title = stringResource(R.string.group_invite_forbidden),
                subtitle = "禁止任何人邀请你进群",
                selected = allowGroupInvite.value == 0,
                onClick = { allowGroupInvite.value = 0 },
            )
    }
}
