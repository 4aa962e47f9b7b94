/*
 * Holds a short summary of a post: title, text, an optional thumbnail storage key, media count and
 * creation time.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostBriefDto(
    val id: String,
    val title: String = "",
    val content: String = "",
    val thumb_storage_key: String? = null,
    val media_count: Int = 0,
    val created_at: Long = 0,
)
