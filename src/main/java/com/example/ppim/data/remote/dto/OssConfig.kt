/*
 * All eight fields are nullable and default to null, so OssConfig() with no arguments is valid.
 */
package com.example.ppim.data.remote.dto

data class OssConfig(
    val provider: String? = null,
    val region: String? = null,
    val bucket: String? = null,
    val endpoint: String? = null,
    val base_url: String? = null,
    val apk_base_url: String? = null,
    val thumb_style: String? = null,
    val thumb_formats: List<String>? = null
)
