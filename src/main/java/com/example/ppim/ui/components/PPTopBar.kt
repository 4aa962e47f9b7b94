/*
 * Wraps Material3 TopAppBar: the title is limited to one line and ellipsized, a back arrow appears
 * only when showBack is true, and the caller's actions lambda fills the trailing row directly.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * PPIM 顶部栏：标题、可选返回按钮和右侧操作区。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PPTopBar(
    title: String,
    modifier: Modifier = Modifier,
    showBack: Boolean = false,
    onBack: () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {}
) {
    TopAppBar(
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        modifier = modifier,
        navigationIcon = {
            if (showBack) {
                // onBack defaults to a no-op, so showBack without onBack gives a button that does
                // nothing.
                IconButton(onClick = onBack) {
                    // The auto-mirrored arrow flips in right-to-left layouts, so it points toward
                    // the start edge.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            }
        },
        actions = actions
    )
}
