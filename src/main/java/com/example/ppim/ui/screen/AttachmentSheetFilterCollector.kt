/*
 * Forwards only Hidden anchor values to the wrapped collector and silently drops every other
 * anchor value.
 */
package com.example.ppim.ui.screen

import kotlinx.coroutines.flow.FlowCollector

internal class AttachmentSheetFilterCollector(
    private val collector: FlowCollector<SheetAnchor>
) : FlowCollector<SheetAnchor> {
    override suspend fun emit(value: SheetAnchor) {
        if (value == SheetAnchor.Hidden) {
            collector.emit(value = value)
        }
    }
}
