/*
 * Detects taps with an empty handler, so taps here trigger no action.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.consumeSheetTaps() {
    detectTapGestures(onTap = { })
}
