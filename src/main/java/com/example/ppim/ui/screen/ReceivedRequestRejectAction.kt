/*
 * Binds one request to the shared handler as a no-argument callback that reports its id with
 * false, the accept variant's counterpart.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.FriendRequestDto

/**
 * ReceivedRequestRejectAction - NewFriendsScreen 辅助类
 */
internal class ReceivedRequestRejectAction(
    private val onHandle: (Int, Boolean) -> Unit,
    private val request: FriendRequestDto
) : () -> Unit {
    override fun invoke() { onHandle(request.id, false) }
}
