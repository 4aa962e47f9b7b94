/*
 * Supplies the row content for a search button. Each time the content composes, it reads a shared
 * loading flag and shows either a spinner or a text label.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the search button: a small spinner while a search is running, otherwise the label.
 */
internal class SearchButtonContent(private val isLoading: State<Boolean>) {
    /**
     * The lambda reads isLoading.value, so a change to that state recomposes this content and
     * swaps spinner and label.
     */
    val content: @Composable RowScope.() -> Unit = {
        if (isLoading.value) {
            // A fixed 16dp spinner with a 2dp stroke, colored onPrimary from the current theme.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text("\u641c\u7d22")
        }
    }
}
