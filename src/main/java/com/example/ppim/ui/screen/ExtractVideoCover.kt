/*
 * Extracts a video file's cover bitmap, then writes it into the pending cover list at the given
 * index.
 */
package com.example.ppim.ui.screen

import android.content.Context
import android.graphics.Bitmap

import com.example.ppim.util.VideoThumbnailExtractor

private suspend fun extractVideoCover(
    context: Context,
    tempFile: java.io.File,
    index: Int,
    pendingVideoCovers: androidx.compose.runtime.snapshots.SnapshotStateList<Bitmap?>
) {
    val cover = VideoThumbnailExtractor.extractCoverOnly(context, tempFile)
    // Only the list write is moved to the main dispatcher; the extraction runs on the caller's
    // dispatcher.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        storeVideoCover(index, pendingVideoCovers, cover)
    }
}
