/*
 * Renders a Material 3 icon button with the auto-mirrored back arrow, which flips in right-to-left
 * layouts, and calls the caller's onBack lambda when tapped.
 */
package com.example.ppim.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun MessageDetailBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = onBack,
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") },
    )
}
