package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyListState

private class AnimateToTargetItem(
    private val listState: LazyListState,
    private val targetIndex: Int,
) {
    suspend fun run() {
        // Reads the viewport size from the current layout; before the first layout the height is
        // 0, so the offset is 0.
        val viewportHeight = listState.layoutInfo.viewportSize.height
        // Places the target item a third of the viewport height below the top edge.
        val centerOffset = -(viewportHeight / 3)
        // With a 900 px viewport the offset is -300.
        listState.animateScrollToItem(targetIndex, centerOffset)
    }
}
