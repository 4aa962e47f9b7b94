/*
 * One favorited entry with its preview, origin metadata and creation time.
 */
package com.example.ppim.data.remote.dto

import com.google.gson.JsonObject

data class FavoriteItem(
    val id: String,
    val source_type: Int,
    val content_type: Int,
    val preview: FavoritePreview,
    val origin_meta: FavoriteOriginMeta,
    val created_at: Long,
    val snapshot: JsonObject?
)
