package com.example.ppim.ui.components

/**
 * Click payload for in-app banners.
 */
data class InAppBannerClick(
    val ownerUserId: Int,
    val ownerEpoch: Long,
    val convId: Int,
    val convType: Int,
    val title: String,
)
