/*
 * Maps between Android Bitmap.Config and Compose ImageBitmapConfig in both directions, and builds
 * ImageBitmapOptions that copy a Bitmap's format and color space. Any config without a matching
 * branch falls back to ARGB_8888 or Argb8888.
 */
package me.saket.telephoto.subsamplingimage

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.toComposeColorSpace

/**
 * Creates options matching the pixel format and color space of [from].
 */
public fun ImageBitmapOptions(from: Bitmap): ImageBitmapOptions {
    // Bitmap.colorSpace exists only from API 26, so older devices, and bitmaps without a color
    // space, pass null.
    val colorSpace = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        from.colorSpace?.toComposeColorSpace()
    } else {
        null
    }
    return ImageBitmapOptions(from.config.toComposeConfig(), colorSpace)
}

private fun Bitmap.Config.toComposeConfig(): ImageBitmapConfig = when {
    // HARDWARE and RGBA_F16 are API 26 constants, so the version check comes first and keeps them
    // from being touched on older devices.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this == Bitmap.Config.HARDWARE -> ImageBitmapConfig.Gpu
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this == Bitmap.Config.RGBA_F16 -> ImageBitmapConfig.F16
    this == Bitmap.Config.ARGB_8888 -> ImageBitmapConfig.Argb8888
    this == Bitmap.Config.RGB_565 -> ImageBitmapConfig.Rgb565
    this == Bitmap.Config.ALPHA_8 -> ImageBitmapConfig.Alpha8
    else -> ImageBitmapConfig.Argb8888
}

/**
 * Inverse of toComposeConfig; on API 25 or lower, Gpu and F16 miss their branches and become
 * ARGB_8888, while Rgb565 round-trips to RGB_565 and back.
 */
public fun ImageBitmapConfig.toAndroidConfig(): Bitmap.Config = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this == ImageBitmapConfig.Gpu -> Bitmap.Config.HARDWARE
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this == ImageBitmapConfig.F16 -> Bitmap.Config.RGBA_F16
    this == ImageBitmapConfig.Argb8888 -> Bitmap.Config.ARGB_8888
    this == ImageBitmapConfig.Rgb565 -> Bitmap.Config.RGB_565
    this == ImageBitmapConfig.Alpha8 -> Bitmap.Config.ALPHA_8
    else -> Bitmap.Config.ARGB_8888
}
