/*
 * Groups laid-out media items into one row with a row height in Dp.
 */
package com.example.ppim.ui.components

import androidx.compose.ui.unit.Dp

internal data class MediaLayoutRow(
    val items: List<MediaLayoutItem>,
    val height: Dp
)
