/*
 * Saves the current item to the gallery using the image or video helper for its type, then reports
 * the outcome through shared Compose states. run clears the saving flag, records whether the save
 * succeeded, shows a status message, and clears that message two seconds later.
 */
package com.example.ppim.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ppim.data.local.ConfigManager
import kotlinx.coroutines.delay

/** 保存操作逻辑 */
private class SaveMediaAction(
    private val context: Context,
    private val configManager: ConfigManager,
    private val currentItem: State<PPMediaItem>,
    private val isSaving: MutableState<Boolean>,
    private val saveResultSuccess: MutableState<Boolean?>,
    private val saveResultMessage: MutableState<String?>
) {
    suspend fun run() {
        // The helpers are suspend calls, so the saving flag stays set until the chosen helper
        // returns.
        val success = when (currentItem.value.type) {
            PPMediaType.IMAGE -> saveImageToGallery(context, currentItem.value.storageKey, configManager)
            PPMediaType.VIDEO -> saveVideoToGallery(context, currentItem.value.storageKey, configManager)
        }
        isSaving.value = false
        saveResultSuccess.value = success
        saveResultMessage.value = if (success) "已保存到相册" else "保存失败"
        // If the coroutine is cancelled during this wait, the message remains set.
        delay(2000)
        saveResultMessage.value = null
    }
}
