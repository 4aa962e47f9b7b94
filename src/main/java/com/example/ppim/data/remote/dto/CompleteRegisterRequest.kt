package com.example.ppim.data.remote.dto

/**
 * 注册流程 DTOs
 */

// ========== 请求 DTOs ==========

/** 完成注册 */
data class CompleteRegisterRequest(
    val register_token: String
)
