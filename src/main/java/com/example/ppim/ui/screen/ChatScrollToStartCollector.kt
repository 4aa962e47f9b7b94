/*
 * On each Unit emission, waits briefly and then animates the chat list back to its first item.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class ChatScrollToStartCollector(
    private val listState: LazyListState
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        kotlinx.coroutines.delay(50)
        listState.animateScrollToItem(0)
    }
}
