package com.example.ppim.data.remote.dto

/**
 * 公共配置响应体.
 */
data class PublicConfigResponse(
    val file_base: String? = null,
    val version: VersionConfig? = null,
    val oss: OssConfig? = null,
    val max_upload_size: Long? = null,
)
