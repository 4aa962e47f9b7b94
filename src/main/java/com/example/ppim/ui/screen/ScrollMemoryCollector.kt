package com.example.ppim.ui.screen

import kotlinx.coroutines.flow.FlowCollector

private class ScrollMemoryCollector(
    private val onRememberScroll: (Int, Int) -> Unit,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        onRememberScroll(value.first, value.second)
    }
}
