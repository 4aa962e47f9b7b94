/*
 * Identifies one requested file only by its extension string.
 */
package com.example.ppim.data.remote.dto

data class FileStsItem(
    val ext: String
)
