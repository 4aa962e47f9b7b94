package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.ppim.data.remote.dto.DynamicPostRedDot

class TopBarActions(
    private val onNavigateToInteractions: () -> Unit,
    private val onNavigateToPublish: () -> Unit,
    private val redDot: State<DynamicPostRedDot?>,
) {
    @Composable
    fun RowScope.Content() {
        val icon = InteractionsIconContent(redDot)
        IconButton(onClick = onNavigateToInteractions) {
            icon.Content()
        }
        IconButton(onClick = onNavigateToPublish) {
            Icon(Icons.Default.AddCircleOutline, contentDescription = "发动态")
        }
    }
}
