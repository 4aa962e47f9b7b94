/*
 * Holds relationship flags from a friendship check; every flag is nullable.
 */
package com.example.ppim.data.remote.dto

/**
 * Each property defaults to null, so an absent flag stays unknown rather than false.
 */
data class FriendshipCheckDto(
    val profile_contract_version: Int? = null,
    val is_self: Boolean? = null,
    val is_friend: Boolean? = null,
    val is_blocked: Boolean? = null,
    val relationship_state: String? = null
)
