/*
 * Holds one conversation's match_count and required latest_message; remark and avatar_storage_key
 * may be null.
 */
package com.example.ppim.data.remote.dto

data class SearchConversationGroup(
    val conv_id: Int,
    val conv_type: Int,
    val name: String,
    val remark: String? = null,
    val avatar_storage_key: String? = null,
    val match_count: Int,
    val latest_message: SearchLatestMessage
)
