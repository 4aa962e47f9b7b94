/*
 * Pairs a numeric file id with image width and height, either of which may be null.
 */
package com.example.ppim.data.remote.dto

data class FileCommitItem(
    val file_id: Int,
    val image_width: Int?,
    val image_height: Int?
)
