/*
 * Describes one media entry of a post; only type is required, duration_ms defaults to 0, and every
 * other field defaults to null.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostMediaItem(
    val type: String,
    val file_id: String? = null,
    val cover_file_id: String? = null,
    val storage_key: String? = null,
    val thumbnail_key: String? = null,
    val cover_storage_key: String? = null,
    val cover_thumbnail_key: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val duration_ms: Long = 0L
)
