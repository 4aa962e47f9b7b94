package com.example.ppim.ui.components

/** 媒体查看器的一页：类型、原文件存储 key、视频封面 key */
data class PPMediaItem(
    val type: PPMediaType,
    val storageKey: String,
    val thumbnailKey: String? = null
)
