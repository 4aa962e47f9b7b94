/*
 * Shows a square avatar crop editor. The bitmap is drawn under one-finger pan and two-finger pan
 * and zoom. Over it go a dimmed mask with a centred square cut out, a border, a thirds grid and
 * L-shaped corner handles, and four transparent touch boxes that resize the square. All state
 * lives in the MutableState holders passed to the constructor, so a gesture write triggers
 * recomposition or redraw, and the next pass reads the new scale, offset or cropSize. The square
 * stays centred in the container; only its side length changes, while the image moves beneath it.
 */
package com.example.ppim.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps no state of its own: every value it changes is written into the holders it was given, so
 * any other holder of the same objects sees the edits. draggingCorner holds one of the keys "tl",
 * "tr", "bl", "br" while that handle is dragged and "" once the drag ends.
 */
class AvatarCropViewContent(
    private val containerSize: MutableState<IntSize>,
    private val bitmap: Bitmap,
    private val cropSize: MutableFloatState,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val handleHitRadius: Float,
    private val minCropSize: Float,
    private val initialCropSize: MutableFloatState,
    private val draggingCorner: MutableState<String>
) {
    /**
     * As an operator, invoke lets an instance be called like a composable, e.g. content(padding).
     * Padding is applied before onSizeChanged, so containerSize and every coordinate below measure
     * the padded area only.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .onSizeChanged { containerSize.value = it }
        ) {
            // With a zero dimension nothing is laid out but the empty Box, so all geometry below
            // can rely on a measured container. The write from onSizeChanged recomposes this block
            // once a real size arrives.
            if (containerSize.value.width > 0 && containerSize.value.height > 0) {
                val imgDrawSize = fitImageSize(bitmap, containerSize)
                // Both the image and the crop square are centred on this point; a 1080x1920
                // container gives (540, 960).
                val centerX = containerSize.value.width / 2f
                val centerY = containerSize.value.height / 2f

                // 画图片（支持缩放+偏移）
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // This loop reads raw events and exits only when the pointerInput
                            // coroutine is cancelled. Its key is Unit, so the handler is never
                            // restarted. It reads scale and offset through the state objects on
                            // each event, so it always sees current values.
                            awaitPointerEventScope {
                                while (true) {
                                    val event = awaitPointerEvent()
                                    val pressed = event.changes.filter { it.pressed }
                                    if (pressed.size >= 2) {
                                        val zoom = event.calculateZoom()
                                        // calculateZoom is the change in pointer spread since the
                                        // previous event. The product is clamped, so scale 2.8
                                        // with zoom 1.2 gives 3.36, stored as 3.
                                        scale.floatValue = (scale.floatValue * zoom).coerceIn(0.5f, 3f)
                                        // calculatePan moves the image by the shift of the
                                        // pointers' centroid, so the two fingers pan while they
                                        // zoom.
                                        offset.value += event.calculatePan()
                                    } else if (pressed.size == 1) {
                                        val change = pressed[0]
                                        // No bound is applied, so the image can be dragged wholly
                                        // outside the crop square.
                                        offset.value += change.position - change.previousPosition
                                    }
                                }
                            }
                        }
                ) {
                    val image = bitmap.asImageBitmap()
                    // Drawn size is the fitted size times scale: fitted 1080x720 at scale 1.5
                    // draws 1620x1080.
                    val drawW = imgDrawSize.width * scale.floatValue
                    val drawH = imgDrawSize.height * scale.floatValue
                    // The top-left is centre minus half the drawn size plus offset, so offset
                    // (0,0) centres the image and zoom grows it about the container centre. Values
                    // are truncated to whole pixels.
                    drawImage(
                        image = image,
                        dstOffset = IntOffset(
                            (centerX - drawW / 2f + offset.value.x).toInt(),
                            (centerY - drawH / 2f + offset.value.y).toInt()
                        ),
                        dstSize = IntSize(drawW.toInt(), drawH.toInt())
                    )
                }

                // 画蒙版
                val cropLeft = centerX - cropSize.floatValue / 2f
                // With cropSize 600 and centre (540, 960), the square spans 240..840 horizontally
                // and 660..1260 vertically.
                val cropTop = centerY - cropSize.floatValue / 2f
                val cropRight = centerX + cropSize.floatValue / 2f
                val cropBottom = centerY + cropSize.floatValue / 2f
                val cropRect = Rect(cropLeft, cropTop, cropRight, cropBottom)

                // These keys are shared by the handle drawing, the touch boxes and draggingCorner.
                val corners = mapOf(
                    "tl" to Offset(cropLeft, cropTop),
                    "tr" to Offset(cropRight, cropTop),
                    "bl" to Offset(cropLeft, cropBottom),
                    "br" to Offset(cropRight, cropBottom)
                )

                // Largest crop size the corner handles may drag to
                val maxCropSize = min(containerSize.value.width, containerSize.value.height) - 120f

                // This second Canvas has no pointer input; it only paints over the image.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // 半透明蒙版
                    val path = Path().apply {
                        // The full-canvas rectangle is added first and the crop rectangle second.
                        // Under EvenOdd, points inside both count twice and stay unfilled.
                        addRect(Rect(0f, 0f, size.width, size.height))
                        addRect(cropRect)
                        fillType = PathFillType.EvenOdd
                    }
                    // Only the ring outside the crop square is darkened; the image inside shows at
                    // full brightness.
                    drawPath(path, Color.Black.copy(alpha = 0.55f))

                    // 裁剪框边框
                    drawRect(
                        color = Color.White,
                        topLeft = Offset(cropLeft, cropTop),
                        size = Size(cropRect.width, cropRect.height),
                        style = Stroke(width = 1.5.dp.toPx())
                    )

                    // 三等分线
                    val divW = cropRect.width / 3f
                    // divW serves as the spacing on both axes, which holds because cropRect is
                    // square.
                    val gridColor = Color.White.copy(alpha = 0.3f)
                    val gridStroke = Stroke(width = 0.5.dp.toPx())

                    // The first two lines are the vertical thirds and the next two are the
                    // horizontal thirds.
                    drawLine(color = gridColor, strokeWidth = gridStroke.width, start = Offset(cropLeft + divW, cropTop), end = Offset(cropLeft + divW, cropBottom))
                    drawLine(color = gridColor, strokeWidth = gridStroke.width, start = Offset(cropLeft + divW * 2, cropTop), end = Offset(cropLeft + divW * 2, cropBottom))
                    drawLine(color = gridColor, strokeWidth = gridStroke.width, start = Offset(cropLeft, cropTop + divW), end = Offset(cropRight, cropTop + divW))
                    drawLine(color = gridColor, strokeWidth = gridStroke.width, start = Offset(cropLeft, cropTop + divW * 2), end = Offset(cropRight, cropTop + divW * 2))

                    // 四角手柄 L 形
                    val handleLen = 20.dp.toPx()
                    val handleThickness = 3.dp.toPx()
                    // Each handle is two bars running inward from its corner along the two edges.
                    // On the right and bottom edges the bars are shifted back by handleLen or
                    // handleThickness, so every handle stays inside cropRect.
                    corners.forEach { (name, pos) ->
                        val nameStr = name
                        when (nameStr) {
                            "tl" -> {
                                drawRect(Color.White, Offset(pos.x, pos.y), Size(handleLen, handleThickness))
                                drawRect(Color.White, Offset(pos.x, pos.y), Size(handleThickness, handleLen))
                            }
                            "tr" -> {
                                // The horizontal bar ends at cropRight, and the vertical bar's
                                // right side sits on cropRight.
                                drawRect(Color.White, Offset(pos.x - handleLen, pos.y), Size(handleLen, handleThickness))
                                drawRect(Color.White, Offset(pos.x - handleThickness, pos.y), Size(handleThickness, handleLen))
                            }
                            "bl" -> {
                                drawRect(Color.White, Offset(pos.x, pos.y - handleThickness), Size(handleLen, handleThickness))
                                drawRect(Color.White, Offset(pos.x, pos.y - handleLen), Size(handleThickness, handleLen))
                            }
                            "br" -> {
                                drawRect(Color.White, Offset(pos.x - handleLen, pos.y - handleThickness), Size(handleLen, handleThickness))
                                drawRect(Color.White, Offset(pos.x - handleThickness, pos.y - handleLen), Size(handleThickness, handleLen))
                            }
                        }
                    }
                }

                // 四角触摸区（用透明 Box 捕获拖拽）
                val density = LocalDensity.current
                // The box side is twice the hit radius, converted from pixels to dp so it matches
                // the pixel geometry above.
                val hrDp = with(density) { (handleHitRadius * 2).toDp() }
                // Each box is offset by the radius, so its centre sits on its corner: radius 40 at
                // corner (240, 660) gives an 80 px box at (200, 620). The pointerInput keys are
                // initialCropSize and maxCropSize, so the detector restarts only when one of those
                // changes. cropSize is read live inside onDrag. Because the square stays centred,
                // dragging br right by 10 px adds 10 to cropSize, and each edge, with every box,
                // moves 5 px.
                corners.forEach { (name, pos) ->
                    Box(
                        modifier = Modifier
                            .offset(
                                x = with(density) { (pos.x - handleHitRadius).toDp() },
                                y = with(density) { (pos.y - handleHitRadius).toDp() }
                            )
                            .size(hrDp)
                            .pointerInput(initialCropSize.floatValue, maxCropSize) {
                                // Each corner's drag has its sign flipped for the left or top
                                // edges, so moving outward from any corner is positive. The
                                // larger axis wins, and the result is added to the current
                                // cropSize. coerceIn
                                // throws if minCropSize exceeds maxCropSize, so a container under
                                // about minCropSize + 120 px on its short side fails here.
                                detectDragGestures(
                                    onDragStart = { draggingCorner.value = name },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        val dx = dragAmount.x.let { dimension ->
                                            if (name == "tl" || name == "bl") -dimension else dimension
                                        }
                                        val dy = dragAmount.y.let { dimension ->
                                            if (name == "tl" || name == "tr") -dimension else dimension
                                        }
                                        val newSize = (cropSize.floatValue + max(dx, dy)).coerceIn(minCropSize, maxCropSize)
                                        cropSize.floatValue = newSize
                                    },
                                    onDragEnd = { draggingCorner.value = "" }
                                )
                            }
                    )
                }
            }
        }
    }
}
