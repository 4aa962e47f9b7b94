/*
 * Per-user results of inviting people to one group; counts default to zero.
 */
package com.example.ppim.data.remote.dto

data class GroupInviteCreateResponse(
    val group_id: Int,
    val results: List<GroupInviteResultDto>,
    val added_count: Int = 0,
    val invited_count: Int = 0
)
