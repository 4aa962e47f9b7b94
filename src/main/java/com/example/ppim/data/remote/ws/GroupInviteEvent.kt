/*
 * Sealed hierarchy of group-invite events, so a `when` expression over it must cover each
 * subclass.
 */
package com.example.ppim.data.remote.ws

/**
 * 入群邀请相关事件。
 *
 * NewInvite：收到新的入群申请。
 */
sealed class GroupInviteEvent {
    /**
     * One incoming request, identified by requestId within groupId.
     */
    data class NewInvite(
        val requestId: Int,
        val groupId: Int,
        val groupName: String,
        val requestType: String,
        val requesterId: Int,
        val requesterName: String,
        val message: String
    ) : GroupInviteEvent()
}
