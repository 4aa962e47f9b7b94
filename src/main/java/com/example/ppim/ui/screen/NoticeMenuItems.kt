/*
 * Adds Edit and Delete entries to a dropdown menu's column, each shown only when its own flag is
 * true. With both flags false, nothing is emitted. Each click first sets menuExpanded to false and
 * then calls the given action, so the menu always collapses when an entry is chosen.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 通知卡片管理菜单项：编辑、删除；点击后先收起菜单。 */
@Composable
internal fun ColumnScope.NoticeMenuItems(
    canEdit: Boolean,
    onEdit: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    if (canEdit) {
        // Keyed only on onEdit, so menuExpanded stays the holder captured at first composition
        // until a new onEdit arrives.
        DropdownMenuItem(
            text = { Text("编辑") },
            onClick =
                remember(onEdit) {
                    {
                        menuExpanded.value = false
                        onEdit()
                    }
                },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
        )
    }
    // This check does not depend on canEdit, so the menu may show edit only, delete only, both or
    // neither.
    if (canDelete) {
        DropdownMenuItem(
            text = { Text("删除") },
            onClick =
                remember(onDelete) {
                    {
                        // Collapsing happens before onDelete runs, and it happens even if onDelete
                        // does nothing.
                        menuExpanded.value = false
                        onDelete()
                    }
                },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        )
    }
}
