/*
 * Binds one request to the shared handler as a no-argument callback that reports its id with true;
 * the reject variant sends false.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.FriendRequestDto

/**
 * ReceivedRequestAcceptAction - NewFriendsScreen 辅助类
 */
internal class ReceivedRequestAcceptAction(
    private val onHandle: (Int, Boolean) -> Unit,
    private val request: FriendRequestDto
) : () -> Unit {
    override fun invoke() { onHandle(request.id, true) }
}
