package com.example.ppim.data.repository

import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.data.local.entity.allowsAction
import com.example.ppim.data.remote.ApiService
import com.example.ppim.data.remote.dto.ApiResponse

/**
 * Throws without any API call when allowsAction rejects this invite and choice.
 */
suspend fun submitGroupInviteAction(
    api: ApiService,
    invite: GroupInviteEntity,
    agree: Boolean,
    authSession: AuthSessionSnapshot? = null
): ApiResponse<Unit> = if (allowsAction(invite, agree)) {
    // The admin path sends the choice as "approve", the other path as "agree".
    if (invite.operateAs == "admin") {
        api.handleGroupInviteAsAdmin(mapOf("request_id" to invite.id, "approve" to agree), authSession)
    } else {
        api.handleGroupInvite(mapOf("request_id" to invite.id, "agree" to agree), authSession)
    }
} else {
    throw IllegalArgumentException("Group request action not allowed")
}
