/*
 * Runs the pan and zoom gesture loop. Each gesture event multiplies the shared scale by the zoom
 * factor and adds the pan to the shared offset; rotation and centroid are ignored.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TransformGestureLoop(
    private val scaleState: MutableFloatState,
    private val offsetState: MutableState<Offset>,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // With panZoomLock false, pan and zoom both apply in every event. Scale is clamped to
        // 0.5–5, so 4 × 1.5 = 6 becomes 5.
        scope.detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            setScale(
                scaleState,
                (scaleOf(scaleState) * zoom).coerceIn(0.5f, 5f),
            )
            // The pan is added unscaled, so the offset moves by raw pointer pixels at any zoom.
            setOffset(
                offsetState,
                Offset(
                    offsetOf(offsetState).x + pan.x,
                    offsetOf(offsetState).y + pan.y,
                ),
            )
        }
    }
}
