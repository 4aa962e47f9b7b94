/*
 * Wraps a Material3 text button with a white "取消" label whose click calls the onCancel callback
 * given at construction.
 */
package com.example.ppim.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class CancelTextButton(
    private val onCancel: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = onCancel,
            content = { Text("取消", color = Color.White) },
        )
    }
}
