/*
 * One media attachment; mime defaults to null, and size, dimensions and duration default to zero.
 */
package com.example.ppim.ui.components

data class MediaItemData(
    val type: String,
    val thumbnailUrl: String?,
    val thumbnailKey: String?,
    val storageKey: String?,
    val mime: String? = null,
    val size: Long = 0L,
    val width: Int = 0,
    val height: Int = 0,
    val duration: Int = 0
)
