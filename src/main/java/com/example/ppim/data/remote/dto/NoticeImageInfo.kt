/*
 * Same fields as NoticeFileInfo, plus a thumbnail key that defaults to null.
 */
package com.example.ppim.data.remote.dto

data class NoticeImageInfo(
    val id: Int,
    val name: String,
    val size: Long,
    val mime: String,
    val storage_key: String,
    val thumbnail_key: String? = null
)
