/*
 * Holds one user entry from a search result; only id is required, and every other profile or
 * relationship field is nullable and defaults to null.
 */
package com.example.ppim.data.remote.dto

data class UserSearchItemDto(
    val profile_contract_version: Int? = null,
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
    val sex: Int? = null,
    val description: String? = null,
    val avatar_storage_key: String? = null,
    val is_self: Boolean? = null,
    val is_friend: Boolean? = null,
    val is_blocked: Boolean? = null,
    val relationship_state: String? = null,
    val is_deactivated: Boolean? = null
)
