/*
 * Carries the title, content, media and visibility needed to publish a post.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostPublishRequest(
    val title: String,
    val content: String,
    val media: List<DynamicPostPublishMedia>,
    val visibility: Int,
    val visible_user_ids: List<Long> = emptyList(),
    val exclude_user_ids: List<Long> = emptyList()
)
