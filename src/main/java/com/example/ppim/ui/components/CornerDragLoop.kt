/*
 * Runs the pointer-input loop for one crop-box corner named by id. Drag start stores id in
 * draggingCorner, each drag step changes the shared cropSize, and drag end or cancel sets
 * draggingCorner back to null.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CornerDragLoop(
    private val id: String,
    private val draggingCorner: MutableState<String?>,
    private val cropSize: MutableFloatState,
    private val initialCropSize: MutableFloatState,
    private val minCropSize: Float,
    private val maxCropSize: Float,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Delta takes the larger of the two signed axis moves, so for "tl" an offset of (-4, 2)
        // gives max(4, -2) = 4 and 100 becomes 104 before clamping. An unknown id adds 0 and only
        // re-clamps. coerceIn requires minCropSize ≤ maxCropSize. Only drag end copies the final
        // size into initialCropSize, so a cancelled drag keeps the earlier value.
        scope.detectDragGestures(
            onDragStart = {
                setDraggingCorner(draggingCorner, id)
            },
            onDrag = { change, offset ->
                change.consume()
                // Dragging a corner outward grows the crop box, inward shrinks it
                val delta = when (id) {
                    "br" -> maxOf(offset.x, offset.y)
                    "bl" -> maxOf(-offset.x, offset.y)
                    "tr" -> maxOf(offset.x, -offset.y)
                    "tl" -> maxOf(-offset.x, -offset.y)
                    else -> 0f
                }
                setCropSize(
                    cropSize = cropSize,
                    value = (cropSizeOf(cropSize) + delta)
                        .coerceIn(minCropSize, maxCropSize),
                )
            },
            onDragEnd = {
                setInitialCropSize(initialCropSize, cropSizeOf(cropSize))
                setDraggingCorner(draggingCorner, null)
            },
            onDragCancel = {
                setDraggingCorner(draggingCorner, null)
            },
        )
    }
}
