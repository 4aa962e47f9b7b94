/*
 * Stores the clicked image URL for preview, then sets the flag that shows the image preview, using
 * state the caller owns.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState

internal class NoticeImagePreviewAction(
    private val previewImageUrl: MutableState<String?>,
    private val showImagePreview: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(imageUrl: String) {
        previewImageUrl.value = imageUrl
        showImagePreview.value = true
    }
}
