/*
 * Wraps the Material 3 Card so each card spans the full width on the surface colour, with
 * PPIMShapes.Card as the default shape.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import com.example.ppim.ui.theme.PPIMShapes

/** 卡片：整行宽、surface 底色 */
@Composable
fun PPCard(
    modifier: Modifier = Modifier,
    shape: Shape = PPIMShapes.Card,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so a width set there still bounds the
    // card.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        content = content
    )
}
