package com.example.ppim.ui.screen

/**
 * Suspends until the animation ends, so call it from a coroutine scope.
 */
private suspend fun scrollToTop(listState: androidx.compose.foundation.lazy.LazyListState) =
    listState.animateScrollToItem(0)
