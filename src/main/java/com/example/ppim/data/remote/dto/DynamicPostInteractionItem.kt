/*
 * One actor's interaction with a post: the action code, an optional comment id and a timestamp.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostInteractionItem(
    val id: String,
    val dynamic_post_id: String,
    val actor_id: Long,
    val actor_name: String = "",
    val actor_avatar: String? = null,
    val action: Int,
    val comment_id: String? = null,
    val created_at: Long,
)
