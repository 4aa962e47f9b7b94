/*
 * Links a numeric file id to its storage key string.
 */
package com.example.ppim.data.remote.dto

data class FileStsGrant(
    val file_id: Int,
    val storage_key: String
)
