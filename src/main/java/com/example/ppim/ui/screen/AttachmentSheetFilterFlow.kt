/*
 * Wraps an upstream anchor flow so collectors receive only Hidden values.
 */
package com.example.ppim.ui.screen

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AttachmentSheetFilterFlow(
    private val upstream: Flow<SheetAnchor>
) : Flow<SheetAnchor> {
    override suspend fun collect(collector: FlowCollector<SheetAnchor>) {
        // Each collect call gets its own filter wrapper, so collectors share no state.
        upstream.collect(collector = AttachmentSheetFilterCollector(collector = collector))
    }
}
