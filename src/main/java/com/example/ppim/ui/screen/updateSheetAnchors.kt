/*
 * Replaces the sheet's Hidden, Partial and Expanded anchor offsets with the given pixel values.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors

private fun updateSheetAnchors(
    draggableState: AnchoredDraggableState<SheetAnchor>,
    hiddenOffsetPx: Float,
    partialOffsetPx: Float,
    expandedOffsetPx: Float
) {
    draggableState.updateAnchors(
        DraggableAnchors {
            SheetAnchor.Hidden at hiddenOffsetPx
            SheetAnchor.Partial at partialOffsetPx
            SheetAnchor.Expanded at expandedOffsetPx
        },
        newTarget = draggableState.currentValue
    )
}
