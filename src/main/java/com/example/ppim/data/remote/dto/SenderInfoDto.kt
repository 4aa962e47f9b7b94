/*
 * Describes a sender; user_id and avatar_storage_key default to null, while nickname and card_name
 * are nullable but have no default.
 */
package com.example.ppim.data.remote.dto

data class SenderInfoDto(
    val user_id: Int? = null,
    val nickname: String?,
    val avatar_storage_key: String? = null,
    val card_name: String?
)
