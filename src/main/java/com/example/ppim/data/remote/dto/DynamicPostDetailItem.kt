/*
 * Holds one post's full detail as a remote DTO: author, text, media, counters, viewer flags,
 * likers, comments and optional visibility lists, with defaults for absent fields.
 */
package com.example.ppim.data.remote.dto

/**
 * When no updated_at is given, it falls back to created_at.
 */
data class DynamicPostDetailItem(
    val id: String,
    val user_id: Long,
    val user_name: String = "",
    val user_avatar: String? = null,
    val title: String = "",
    val content: String = "",
    val media: List<DynamicPostMediaItem> = emptyList(),
    val visibility: Int = 0,
    val like_count: Int = 0,
    val comment_count: Int = 0,
    val liked: Boolean = false,
    val favorited: Boolean = false,
    val created_at: Long = 0L,
    val updated_at: Long = created_at,
    val version: Long = 0L,
    val likes: List<DynamicPostActor> = emptyList(),
    val comments: List<DynamicPostComment> = emptyList(),
    val visible_user_ids: List<Long>? = null,
    val exclude_user_ids: List<Long>? = null,
)
