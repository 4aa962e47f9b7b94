/*
 * Splits friend requests into sent and received lists, each with an optional has_more flag.
 */
package com.example.ppim.data.remote.dto

data class FriendRequestsResponse(
    val sent: List<FriendRequestDto>,
    val received: List<FriendRequestDto>,
    val sent_has_more: Boolean? = null,
    val received_has_more: Boolean? = null
)
