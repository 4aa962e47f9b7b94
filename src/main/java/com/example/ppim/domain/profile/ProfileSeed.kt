/*
 * Holds a user id plus optional profile fields, all nullable except isDeactivated, which defaults
 * to false.
 */
package com.example.ppim.domain.profile

data class ProfileSeed(
    val id: Int,
    val username: String? = null,
    val nickname: String? = null,
    val avatarStorageKey: String? = null,
    val sex: Int? = null,
    val description: String? = null,
    val cardName: String? = null,
    val role: Int? = null,
    val isDeactivated: Boolean = false
)
