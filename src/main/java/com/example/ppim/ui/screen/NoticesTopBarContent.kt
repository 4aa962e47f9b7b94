/*
 * Builds the notices top bar with a back button and, only when canManage is true, a white add icon
 * that calls onNavigateToCreate.
 */
package com.example.ppim.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.ppim.ui.components.PPTopBar

internal class NoticesTopBarContent(
    private val onBack: () -> Unit,
    private val canManage: Boolean,
    private val onNavigateToCreate: () -> Unit
) {
    /**
     * canManage is a plain Boolean fixed when the instance is built, so the add button appears or
     * disappears only when a new instance is created.
     */
    @Composable
    operator fun invoke() {
        PPTopBar(
            title = "群公告",
            showBack = true,
            onBack = onBack,
            actions = {
                if (canManage) {
                    IconButton(onClick = onNavigateToCreate) {
                        Icon(Icons.Default.Add, contentDescription = "发布公告", tint = Color.White)
                    }
                }
            }
        )
    }
}
