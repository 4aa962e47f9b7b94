/*
 * Pads the bottom of a composable so it stays clear of the navigation bar and the soft keyboard.
 */
package com.example.ppim.util

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * 底部安全内边距 Modifier：避开系统导航栏与软键盘。
 */
fun Modifier.bottomSafePadding(): Modifier = composed {
    // union takes the larger inset on each side, so an open keyboard replaces the navigation-bar
    // padding instead of adding to it.
    windowInsetsPadding(
        WindowInsets.navigationBars.union(WindowInsets.ime)
    )
}
