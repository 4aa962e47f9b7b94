/*
 * Turns a per-request key function into the index-based key form, reading the request at that
 * position.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.FriendRequestDto

/**
 * ReceivedRequestsKey - NewFriendsScreen 辅助类
 */
internal class ReceivedRequestsKey(
    private val key: (FriendRequestDto) -> Any,
    private val items: List<FriendRequestDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
