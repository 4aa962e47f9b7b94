/*
 * Shows a load error message as a full-width line of error-coloured text inside a lazy list item.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoadErrorItem(private val loadError: String?) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        // loadError must be non-null whenever this is composed; a null value throws
        // NullPointerException here.
        Text(text = loadError!!, modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp), color = MaterialTheme.colorScheme.error)
    }
}
