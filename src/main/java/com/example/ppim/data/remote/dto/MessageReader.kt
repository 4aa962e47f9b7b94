/*
 * One user entry in MessageReadersResponse.readers; avatar_storage_key may be null.
 */
package com.example.ppim.data.remote.dto

data class MessageReader(
    val id: Int,
    val nickname: String,
    val avatar_storage_key: String?
)
