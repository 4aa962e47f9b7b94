/*
 * Decodes a Base64 captcha string into a Bitmap on the IO dispatcher, so callers can await it
 * without blocking the main thread.
 */
package com.example.ppim.ui.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将 Base64 编码的验证码图片字符串解码为 [Bitmap] 的加载函数。
 *
 * 支持带数据 URI 前缀的字符串（第一个逗号及其之前的部分会被去掉）。
 * 解码失败时返回 `null`。
 */
suspend fun loadCaptchaBitmap(captchaImage: String): Bitmap? = withContext(Dispatchers.IO) {
    try {
        // For example, "data:image/png;base64,AAA" becomes "AAA".
        val base64 = if (captchaImage.contains(",")) captchaImage.substringAfter(",") else captchaImage
        android.util.Base64.decode(base64, android.util.Base64.DEFAULT).let {
            // An unrecognised image format yields null without throwing.
            BitmapFactory.decodeByteArray(it, 0, it.size)
        }
    } catch (e: Exception) { null }
}
