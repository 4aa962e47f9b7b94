/*
 * Waits for taps in this pointer scope and calls closeSheet once per tap.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.closeSheetOnTap(closeSheet: () -> Unit) {
    detectTapGestures(onTap = { closeSheet() })
}
