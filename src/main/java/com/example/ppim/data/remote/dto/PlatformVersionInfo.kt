package com.example.ppim.data.remote.dto

/**
 * 单个平台的版本信息.
 *
 *   - min_build / latest_build 是整数构建号;
 *   - min / latest 是版本字符串;
 *   - url 是下载地址.
 */
data class PlatformVersionInfo(
    val min_build: Long = 0L,
    val latest_build: Long = 0L,
    val min: String? = null,
    val latest: String? = null,
    val url: String? = null,
    val notes: String? = null,
)
