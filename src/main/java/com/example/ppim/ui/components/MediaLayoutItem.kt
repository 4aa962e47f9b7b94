/*
 * Gives one media entry, identified by index, a width and height in Dp.
 */
package com.example.ppim.ui.components

import androidx.compose.ui.unit.Dp

internal data class MediaLayoutItem(
    val index: Int,
    val width: Dp,
    val height: Dp
)
