/*
 * Describes where a favorite came from: sender, conversation and origin time, with source and
 * avatar fields defaulting to null.
 */
package com.example.ppim.data.remote.dto

data class FavoriteOriginMeta(
    val source_name: String? = null,
    val source_avatar_key: String? = null,
    val from_user_id: String,
    val from_name: String,
    val from_avatar_key: String? = null,
    val conv_type: Int,
    val conv_id: String,
    val origin_at: Long
)
