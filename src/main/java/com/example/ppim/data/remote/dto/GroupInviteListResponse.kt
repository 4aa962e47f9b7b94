/*
 * Holds one page of received and sent group invites; the invite mapper treats a null has_more flag
 * as false.
 */
package com.example.ppim.data.remote.dto

data class GroupInviteListResponse(
    val received: List<GroupInviteDto>,
    val sent: List<GroupInviteDto>,
    val sent_has_more: Boolean? = null,
    val received_has_more: Boolean? = null,
)
