/*
 * Describes one post card with its author, title, cover, like count, version and timestamps.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostCardItem(
    val id: String,
    val user_id: Long,
    val user_name: String = "",
    val user_avatar: String? = null,
    val title: String = "",
    val cover: DynamicPostCover,
    val like_count: Int = 0,
    val created_at: Long = 0,
    val version: Long = 0,
    val updated_at: Long = created_at,
)
