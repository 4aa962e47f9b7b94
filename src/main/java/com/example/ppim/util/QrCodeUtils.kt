/*
 * Draws text as a square QR bitmap and reads QR text back out of a bitmap with ZXing. The two
 * directions share no state, and either can be called on its own.
 */
package com.example.ppim.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter

/** QR 码的绘制与识别（ZXing）。 */
object QrCodeUtils {
    /** text 画成 size×size 的黑白二维码。 */
    fun encode(text: String, size: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        // Index `it` maps to column `it % size` and row `it / size`, in the row-major order that
        // createBitmap expects; for example, with size 512, index 513 is column 1, row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /** 从图片中读出二维码文本；没有可读的码时为 null。 */
    fun decode(bitmap: Bitmap): String? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // Any failure to read a code, including ZXing's exception when the image holds no code,
        // becomes null instead of propagating.
        return runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
    }
}
