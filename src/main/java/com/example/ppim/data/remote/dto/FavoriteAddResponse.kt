/*
 * Pairs the resulting favorite entry with an is_new flag.
 */
package com.example.ppim.data.remote.dto

data class FavoriteAddResponse(
    val favorite: FavoriteListItem,
    val is_new: Boolean
)
