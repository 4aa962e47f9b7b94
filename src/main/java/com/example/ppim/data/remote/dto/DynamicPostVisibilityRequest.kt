/*
 * Changes an existing post's visibility by id, with both user-id lists defaulting to empty.
 */
package com.example.ppim.data.remote.dto

data class DynamicPostVisibilityRequest(
    val dynamic_post_id: String,
    val visibility: Int,
    val visible_user_ids: List<Long> = emptyList(),
    val exclude_user_ids: List<Long> = emptyList()
)
