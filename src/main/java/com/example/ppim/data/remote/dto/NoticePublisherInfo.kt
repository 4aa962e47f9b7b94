/*
 * Identifies a publisher by id and nickname, with an avatar key that may be absent.
 */
package com.example.ppim.data.remote.dto

data class NoticePublisherInfo(
    val id: Int,
    val nickname: String,
    val avatar_storage_key: String? = null
)
