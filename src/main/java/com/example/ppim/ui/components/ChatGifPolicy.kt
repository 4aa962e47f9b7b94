/*
 * Pure checks for whether a message is a GIF and whether it may animate right now.
 */
package com.example.ppim.ui.components

fun isChatGifMedia(type: String, mime: String?): Boolean {
    if (type != "image" || mime == null) return false
    // Parameters after ';' are dropped, so "IMAGE/GIF; x=y" still matches.
    return mime.substringBefore(';').trim().equals("image/gif", ignoreCase = true)
}

fun chatGifPlaybackEligible(
    pageResumed: Boolean,
    messageVisible: Boolean,
    imageCellVisible: Boolean,
    mediaOverlayVisible: Boolean,
): Boolean = pageResumed && messageVisible && imageCellVisible && !mediaOverlayVisible
