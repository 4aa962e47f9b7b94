/*
 * Holds one chat message as received from the remote side. content and quoted_snapshot stay raw
 * Gson JsonElement trees, so their shape is not fixed here. The getters below derive sender
 * display data from sender_info.
 */
package com.example.ppim.data.remote.dto

import com.google.gson.JsonElement

data class MessageDto(
    val id: String,
    val conv_type: Int? = null,
    val sender_id: Int,
    val receiver_id: Int? = null,
    val group_id: Int? = null,
    val conv_id: Int? = null,
    val client_msg_id: String? = null,
    val msg_type: Int,
    val service_type: Int? = null,
    val content: JsonElement, // 动态内容
    val mention_uids: List<Int>? = null,
    val msg_preview: String? = null,
    val pinned_at: Long? = null,
    val pinned_by: Int? = null,
    val status: Int? = 0,
    val created_at: Long,
    val sender_info: SenderInfoDto?,
    val quoted_msg_id: String? = null,
    val quoted_snapshot: JsonElement? = null
) {
    /** 群名片优先于昵称，都没有时为"未知"。 */
    val senderName: String
        get() = sender_info?.card_name ?: sender_info?.nickname ?: "未知"

    /**
     * Null when sender_info is absent or carries no avatar_storage_key. The value is a storage key
     * and is not resolved into a URL here.
     */
    val senderAvatar: String?
        get() = sender_info?.avatar_storage_key

    /**
     * CamelCase alias that returns created_at unchanged.
     */
    val createdAt: Long
        get() = created_at
}
