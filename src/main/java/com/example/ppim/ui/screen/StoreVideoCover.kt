/*
 * Stores a cover in its pending slot. An index at or beyond the list size is ignored instead of
 * throwing.
 */
package com.example.ppim.ui.screen

import android.graphics.Bitmap

fun storeVideoCover(
    index: Int,
    pendingVideoCovers: androidx.compose.runtime.snapshots.SnapshotStateList<Bitmap?>,
    cover: Bitmap?
) {
    if (index < pendingVideoCovers.size) pendingVideoCovers[index] = cover
}
