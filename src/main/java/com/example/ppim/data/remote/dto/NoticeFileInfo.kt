/*
 * Describes a file by id, name, size, MIME type and storage key.
 */
package com.example.ppim.data.remote.dto

data class NoticeFileInfo(
    val id: Int,
    val name: String,
    val size: Long,
    val mime: String,
    val storage_key: String
)
