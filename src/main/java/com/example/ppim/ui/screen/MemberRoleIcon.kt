/*
 * Draws an outlined icon for a group member, chosen only from the member's numeric role.
 */
package com.example.ppim.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.example.ppim.data.remote.dto.GroupMemberDto

@Composable
private fun MemberRoleIcon(member: GroupMemberDto) {
    // Role 1 shows the person-remove icon, any other role shows the admin icon, and the null
    // description leaves the icon unannounced by screen readers.
    Icon(
        if (member.role == 1) Icons.Outlined.PersonRemove else Icons.Outlined.AdminPanelSettings,
        contentDescription = null,
    )
}
