package com.example.ppim.data.remote.dto

/**
 * 通用响应包装。
 */
data class ApiResponse<T>(
    val code: Int,
    val reason: String? = null,
    val msg: String?,
    val data: T?
)
