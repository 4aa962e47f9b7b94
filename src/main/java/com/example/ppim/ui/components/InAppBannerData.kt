package com.example.ppim.ui.components

/**
 * It carries the same owner, epoch, conversation and title fields as InAppBannerClick, plus the
 * display content.
 */
data class InAppBannerData(
    val ownerUserId: Int,
    val ownerEpoch: Long,
    val convId: Int,
    val convType: Int,
    val title: String,
    val content: String,
    val avatarKey: String?,
    val avatarName: String,
    /** Optional sender name; null when absent. */
    val senderName: String? = null,
    /** Display duration; defaults to 4000ms. */
    val durationMillis: Long = 4000L,
)
