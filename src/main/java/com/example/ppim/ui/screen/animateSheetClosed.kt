/*
 * Suspends while the anchored sheet animates to its Hidden anchor and returns when that animation
 * finishes.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

private suspend fun animateSheetClosed(
    draggableState: AnchoredDraggableState<SheetAnchor>
) {
    draggableState.animateTo(targetValue = SheetAnchor.Hidden)
}
