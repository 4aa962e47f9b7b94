/*
 * Carries the caller's real-name verification result and identity details.
 */
package com.example.ppim.data.remote.dto

/**
 * Only verified is required, and every other field defaults to null.
 */
data class RealNameStatusResponse(
    val verified: Boolean,
    val real_name: String? = null,
    val id_card_tail: String? = null,
    val sex: String? = null,
    val birthday: String? = null,
    val age: String? = null,
    val province: String? = null,
    val city: String? = null,
    val county: String? = null,
    val verified_at: Long? = null
)
