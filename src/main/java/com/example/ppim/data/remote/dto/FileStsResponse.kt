package com.example.ppim.data.remote.dto

/** 文件上传 STS 临时凭证响应。 */
data class FileStsResponse(
    val files: List<FileStsGrant>,
    val access_key_id: String,
    val access_key_secret: String,
    val security_token: String,
    val expiration: String? = null,
    val region: String,
    val bucket: String,
    val endpoint: String,
)
