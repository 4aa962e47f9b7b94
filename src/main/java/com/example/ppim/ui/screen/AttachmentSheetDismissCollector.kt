/*
 * Runs the dismiss callback on every anchor value it receives, whatever that value is.
 */
package com.example.ppim.ui.screen

import kotlinx.coroutines.flow.FlowCollector

private class AttachmentSheetDismissCollector(
    private val onDismiss: () -> Unit
) : FlowCollector<SheetAnchor> {
    override suspend fun emit(value: SheetAnchor) {
        onDismiss()
    }
}
