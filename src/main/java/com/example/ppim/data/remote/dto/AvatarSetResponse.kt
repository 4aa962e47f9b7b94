/*
 * Both the message and the avatar storage key default to null.
 */
package com.example.ppim.data.remote.dto

data class AvatarSetResponse(
    val msg: String? = null,
    val avatar_storage_key: String? = null
)
