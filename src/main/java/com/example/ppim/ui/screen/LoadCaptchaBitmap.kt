/*
 * Turns the teen-mode captcha, a base64 data string, into a Bitmap on the IO dispatcher and
 * publishes it as the produceState value.
 */
package com.example.ppim.ui.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.ProduceStateScope
import com.example.ppim.ui.viewmodel.TeenModeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.loadCaptchaBitmap(state: TeenModeState) {
    value = withContext(Dispatchers.IO) {
        try {
            // Without a "base64," marker the whole string is decoded; any thrown failure yields
            // null.
            val base64Data = state.captchaImage.substringAfter("base64,")
            val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        } catch (e: Exception) {
            null
        }
    }
}
