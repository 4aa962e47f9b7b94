/*
 * Carries one group member's new role, together with the account snapshot that owns the event.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot

data class GroupMemberRoleChangeEvent(
    val owner: AccountEpochSnapshot,
    val groupId: Int,
    val userId: Int,
    val newRole: Int
)
