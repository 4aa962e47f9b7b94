package com.example.ppim.ui.components

/**
 * 只需定义数据结构，发射由 [PPToastManager] 完成。
 */

data class PPToastData(
    val message: String,
    val type: PPToastType = PPToastType.Info,
    val durationMillis: Long = 2500L
)
