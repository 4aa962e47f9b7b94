/*
 * Holds one saved favorite with its preview, origin metadata and creation timestamp.
 */
package com.example.ppim.data.remote.dto

data class FavoriteListItem(
    val id: String,
    val source_type: Int,
    val content_type: Int,
    val preview: FavoritePreview,
    val origin_meta: FavoriteOriginMeta,
    val created_at: Long
)
