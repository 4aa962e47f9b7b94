/*
 * Shows a picked image on a black screen under a top bar and turns the square crop frame drawn
 * over it into a saved avatar file. The composable decodes the image once per URI and holds the
 * frame size, zoom, pan and the confirm flag in state holders. The bar buttons, the content area
 * and the crop step all receive those same holders. fitImageSize and performCrop then map the
 * on-screen square back to bitmap pixels and write the result to the cache directory.
 */
package com.example.ppim.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.ppim.ui.theme.BlueWhatsApp
import com.example.ppim.util.ImageCropHelper
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AvatarCropView(
    imageUri: Uri,
    onCrop: (File) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on imageUri, so the stream is decoded again only when the URI changes; a missing
    // stream or any decode exception yields null.
    val bitmap = remember(imageUri) {
        try {
            context.contentResolver.openInputStream(imageUri)?.use {
                BitmapFactory.decodeStream(it)
            }
        } catch (e: Exception) {
            null
        }
    }

    // With nothing to show, the screen calls onCancel straight from composition and draws nothing.
    if (bitmap == null) {
        onCancel()
        return
    }

    // The state holders are kept as objects, not just delegated vars, so the same instances can be
    // shared with the content area and the crop step.
    val containerSizeState = remember { mutableStateOf(IntSize.Zero) }
    var containerSize by containerSizeState
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val cropSizeState = remember { mutableFloatStateOf(0f) }
    var cropSize by cropSizeState
    val initialCropSize = remember { mutableFloatStateOf(0f) }
    val draggingCorner = remember { mutableStateOf("") }

    val density = LocalDensity.current
    // Passed below as minCropSize, not as padding.
    val cropPaddingPx = with(density) { 120.dp.toPx() }
    val handleSizePx = with(density) { 28.dp.toPx() }

    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Sets the frame once, after the first real measurement, because cropSize is still 0f then: a
    // 1080x1600 px container gives min(960, 1480) = 960, capped to 700; a 600x900 px one gives
    // 480. Later resizes keep the current frame.
    LaunchedEffect(containerSize) {
        if (containerSize.width > 0 && containerSize.height > 0 && cropSize == 0f) {
            val availableWidth = containerSize.width.toFloat() - 120f
            val availableHeight = containerSize.height.toFloat() - 120f
            cropSize = min(availableWidth, availableHeight).coerceAtMost(700f)
            initialCropSize.floatValue = cropSize
        }
    }

    val isCroppingState = remember { mutableStateOf(false) }
    val isCropping by isCroppingState

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Podgląd Awatara",
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        color = BlueWhatsApp
                    )
                },
                navigationIcon = {
                    CancelTextButton(onCancel)()
                },
                actions = {
                    with(ConfirmButton(isCroppingState)) { invoke() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black
                )
            )
        },
        containerColor = Color.Black
    ) { innerPadding ->
        AvatarCropViewContent(
            containerSize = containerSizeState,
            bitmap = bitmap,
            cropSize = cropSizeState,
            scale = scale,
            offset = offset,
            handleHitRadius = handleSizePx,
            minCropSize = cropPaddingPx,
            initialCropSize = initialCropSize,
            draggingCorner = draggingCorner
        )(innerPadding)
    }

    if (isCropping) {
        // Keyed on Unit, so the crop runs once each time isCropping turns true; file work goes to
        // the IO dispatcher, and a null result ends in onCancel instead of onCrop.
        LaunchedEffect(Unit) {
            val result = withContext(Dispatchers.IO) {
                avatarCropResult(bitmap, context, containerSizeState, scale, offset, cropSizeState)
            }
            if (result != null) {
                onCrop(result)
            } else {
                onCancel()
            }
        }
    }
}

/** The whole bitmap fitted inside the measured container, aspect kept; Size.Zero before measuring. */
internal fun fitImageSize(bitmap: Bitmap, containerSize: MutableState<IntSize>): Size {
    if (containerSize.value.width == 0 || containerSize.value.height == 0) return Size.Zero
    val bw = bitmap.width.toFloat()
    val bh = bitmap.height.toFloat()
    if (bw <= 0 || bh <= 0) return Size.Zero
    // The smaller ratio makes the image fit both ways: a 2000x1000 bitmap in 1000x1500 gives
    // min(0.5, 1.5) = 0.5, so 1000x500.
    val scaleFactor = min(containerSize.value.width / bw, containerSize.value.height / bh)
    return Size(bw * scaleFactor, bh * scaleFactor)
}

// Maps the on-screen crop square back to bitmap pixels and saves it as a 512x512 JPEG in the cache dir.
internal fun performCrop(
    bitmap: Bitmap,
    containerSize: IntSize,
    scale: Float,
    offset: Offset,
    cropSize: Float,
    fitImageSize: () -> Size,
    context: Context
): File? {
    val fit = fitImageSize()
    // Nothing can be mapped before the container is measured, so no file is written.
    if (fit.width <= 0 || fit.height <= 0) return null

    val containerCenterX = containerSize.width / 2f
    val containerCenterY = containerSize.height / 2f

    val displayedWidth = fit.width * scale
    val displayedHeight = fit.height * scale
    // The image is centred in the container, then scaled by the zoom and shifted by the pan
    // offset.
    var displayedLeft = containerCenterX - displayedWidth / 2f + offset.x
    var displayedTop = containerCenterY - displayedHeight / 2f + offset.y

    val cropRectLeft = containerCenterX - cropSize / 2f
    val cropRectTop = containerCenterY - cropSize / 2f

    // One ratio serves both axes because the fitted size keeps the bitmap's aspect ratio.
    val ratio = bitmap.width / fit.width

    // Example: 2000x1000 bitmap, 1000x1500 container, fit 1000x500, scale 2, no offset, cropSize
    // 600. The image left is -500 and its top is 250, while the frame left is 200 and its top is
    // 450. The ratio is 2, so cropX = 700, cropY = 200 and the side is 600.
    val cropX = ((cropRectLeft - displayedLeft) / scale * ratio).toInt()
    val cropY = ((cropRectTop - displayedTop) / scale * ratio).toInt()
    val cropW = (cropSize / scale * ratio).toInt()
    val cropH = (cropSize / scale * ratio).toInt()

    val safeX = cropX.coerceIn(0, bitmap.width - 1)
    val safeY = cropY.coerceIn(0, bitmap.height - 1)

    // Each side is clamped to what is left of the bitmap past the start point, and the smaller one
    // is used for both sides, so the region stays square and inside the bitmap.
    val safeW = min(cropW.coerceIn(1, bitmap.width - safeX), cropH.coerceIn(1, bitmap.height - safeY))
    val safeH = safeW

    try {
        var cropped = Bitmap.createBitmap(bitmap, safeX, safeY, safeW, safeH)
        if (cropped.width != ImageCropHelper.AVATAR_SIZE || cropped.height != ImageCropHelper.AVATAR_SIZE) {
            val scaled = Bitmap.createScaledBitmap(cropped, ImageCropHelper.AVATAR_SIZE, ImageCropHelper.AVATAR_SIZE, true)
            // createBitmap can hand back the source itself, so the source, which is still on
            // screen, is never recycled.
            if (scaled != cropped && cropped != bitmap) cropped.recycle()
            cropped = scaled
        }
        // The millisecond timestamp gives each crop its own file name.
        val tempFile = File(context.cacheDir, "cropped_avatar_${System.currentTimeMillis()}.jpg")
        FileOutputStream(tempFile).use { stream ->
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, stream)
        }
        if (cropped != bitmap) cropped.recycle()
        return tempFile
    } catch (e: Exception) {
        // Any failure while cutting, scaling or writing returns null, and the caller then cancels.
        return null
    }
}
