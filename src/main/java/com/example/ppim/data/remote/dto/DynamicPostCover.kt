/*
 * Cover metadata where only type is required: duration_ms defaults to zero, and the keys and
 * dimensions default to null.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostCover(
    val type: String,
    val storage_key: String? = null,
    val thumbnail_key: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val duration_ms: Long = 0
)
