/*
 * Identifies the item to favorite by source type, id and creation time.
 */
package com.example.ppim.data.remote.dto

data class FavoriteAddRequest(
    val source_type: Int,
    val source_id: String,
    val source_created_at: Long
)
