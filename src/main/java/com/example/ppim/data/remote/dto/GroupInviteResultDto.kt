/*
 * Outcome of inviting one user: a status string and an optional reason.
 */
package com.example.ppim.data.remote.dto

data class GroupInviteResultDto(
    val user_id: Int,
    val status: String,
    val reason: String? = null,
)
