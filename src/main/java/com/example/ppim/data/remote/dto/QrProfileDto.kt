/*
 * Holds a QR-scanned user profile: identity fields, the viewer's relationship to that user, and
 * account state.
 */
package com.example.ppim.data.remote.dto

/**
 * Only id has no default, so every other property can be null and callers must handle missing
 * values.
 */
data class QrProfileDto(
    val profile_contract_version: Int? = null,

    // Core fields
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
    val sex: Int? = null,
    val description: String? = null,
    val avatar_storage_key: String? = null,

    // Relationship / identity state
    val is_self: Boolean? = null,
    val is_friend: Boolean? = null,
    val is_blocked: Boolean? = null,
    val relationship_state: String? = null,

    // Account state
    val is_deactivated: Boolean? = null
)
