/*
 * Picks the invite button's label: an operateAs equal to "admin" gets the approve wording, and any
 * other value gets the agree wording.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ppim.data.local.entity.GroupInviteEntity

@Composable
internal fun RowScope.InviteActionLabel(invite: GroupInviteEntity) {
    Text(
        text = if (invite.operateAs == "admin") "批准" else "同意",
        style = MaterialTheme.typography.labelMedium,
    )
}
