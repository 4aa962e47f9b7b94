/*
 * Holds one file attached to a group notice, with its display name and sort position.
 */
package com.example.ppim.data.remote.dto

data class GroupNoticeFileDto(
    val id: Int,
    val file_id: Int,
    val file_info: NoticeFileInfo,
    val display_name: String,
    val sort_order: Int = 0,
)
