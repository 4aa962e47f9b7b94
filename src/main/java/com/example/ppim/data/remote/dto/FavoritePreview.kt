/*
 * Gives a favorite's text summary and an optional thumbnail file id that defaults to null.
 */
package com.example.ppim.data.remote.dto

data class FavoritePreview(
    val summary: String,
    val thumb_file_id: String? = null
)
