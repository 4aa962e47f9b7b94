/*
 * Draws a "view all" caption with totalCount in parentheses, followed by an 18 dp chevron, as two
 * siblings emitted into the caller's row; for a totalCount of 12 the caption reads 查看全部 (12).
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TotalCountLabel(private val totalCount: Int) {
  @Composable
  operator fun invoke(scope: RowScope) {
    Text("查看全部 ($totalCount)")
    Icon(Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
  }
}
