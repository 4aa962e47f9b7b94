package com.example.ppim.data.remote.dto

/**
 * Teen 模式状态响应模型
 */
data class TeenModeResponse(
    val teen_mode: Boolean
)
