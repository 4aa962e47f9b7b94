/*
 * Reads the crop editor's Compose state holders once and passes their current values to
 * performCrop, along with a lambda that computes the size the bitmap takes when fitted inside the
 * container.
 */
package com.example.ppim.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import java.io.File

/**
 * The fit scale is the smaller container-to-bitmap ratio, so the whole image fits. For example, a
 * 2000x1000 bitmap in a 1000x800 container gives min(0.5, 0.8) = 0.5, so 1000x500. The lambda
 * reads containerSize when it is invoked.
 */
suspend fun avatarCropResult(
    bitmap: Bitmap,
    context: Context,
    containerSize: MutableState<IntSize>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    cropSize: MutableFloatState,
): File? = performCrop(
    bitmap = bitmap,
    containerSize = containerSize.value,
    scale = scale.floatValue,
    offset = offset.value,
    cropSize = cropSize.floatValue,
    fitImageSize = {
        val bmpWidth = bitmap.width.toFloat()
        val bmpHeight = bitmap.height.toFloat()
        val fitScale = minOf(
            containerSize.value.width.toFloat() / bmpWidth,
            containerSize.value.height.toFloat() / bmpHeight
        )
        Size(bmpWidth * fitScale, bmpHeight * fitScale)
    },
    context = context,
)
