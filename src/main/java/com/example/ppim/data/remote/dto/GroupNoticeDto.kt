/*
 * Describes a group notice with its publisher info, title and content. file_count defaults to 0
 * and files to null, and nothing ties the count to the list's size.
 */
package com.example.ppim.data.remote.dto

data class GroupNoticeDto(
    val id: Int,
    val group_id: Int,
    val publisher_id: Int,
    val publisher_info: NoticePublisherInfo,
    val title: String,
    val content: String,
    val image: NoticeImageInfo? = null,
    val file_count: Int = 0,
    val files: List<GroupNoticeFileDto>? = null,
    val created_at: Long,
    val updated_at: Long? = null
)
