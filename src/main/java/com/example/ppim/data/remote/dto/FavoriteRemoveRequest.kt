package com.example.ppim.data.remote.dto

/**
 * id is the favorite's own id (FavoriteItem.id), as favorites/detail takes it.
 */
data class FavoriteRemoveRequest(
    val id: String
)
