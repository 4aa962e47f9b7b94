/*
 * Holds one media entry with a required type and file_id and an optional cover_file_id, far fewer
 * fields than DynamicPostMediaItem.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostPublishMedia(
    val type: String,
    val file_id: String,
    val cover_file_id: String? = null
)
