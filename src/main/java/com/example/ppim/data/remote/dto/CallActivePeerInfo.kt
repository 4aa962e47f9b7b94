/*
 * Gives a peer's user id with a nullable nickname and avatar key, none defaulted.
 */
package com.example.ppim.data.remote.dto

data class CallActivePeerInfo(
    val user_id: Long,
    val nickname: String?,
    val avatar_storage_key: String?,
)
