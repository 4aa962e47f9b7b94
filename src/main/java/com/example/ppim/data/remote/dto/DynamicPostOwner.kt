/*
 * Holds a post owner; only user_id is required, nickname and both cover keys default to empty
 * strings, and avatar defaults to null.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostOwner(
    val user_id: Long,
    val nickname: String = "",
    val avatar: String? = null,
    val cover_storage_key: String = "",
    val cover_thumbnail_key: String = ""
)
