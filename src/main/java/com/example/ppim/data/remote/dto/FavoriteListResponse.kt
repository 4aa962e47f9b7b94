/*
 * Carries a list of favorite items plus a next_before_id that may be null.
 */
package com.example.ppim.data.remote.dto

data class FavoriteListResponse(
    val list: List<FavoriteListItem>,
    val next_before_id: String?
)
