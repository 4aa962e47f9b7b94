/*
 * Shows a two-button Material alert dialog whose confirm and cancel actions are only callbacks. It
 * keeps no state, so the caller must stop composing it to close it. Tapping outside or pressing
 * back goes to onDismiss, the same as cancel.
 */
package com.example.ppim.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.example.ppim.ui.theme.PPIMShapes

/**
 * 确认对话框：确认调用 onConfirm，取消或点外部调用 onDismiss；危险操作的确认按钮用错误色。
 */
@Composable
fun PPConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "确定",
    cancelText: String = "取消",
    isDestructive: Boolean = false
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // Only the confirm label changes color: error red when isDestructive, otherwise
                // primary. The cancel button keeps the theme default.
                Text(
                    confirmText,
                    color = if (isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(cancelText) }
        },
        shape = PPIMShapes.Dialog
    )
}
