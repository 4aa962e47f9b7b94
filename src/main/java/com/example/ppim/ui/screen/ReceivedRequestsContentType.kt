/*
 * Adapts a per-request content type function to the index-based form, reading the request at that
 * position; an index outside items throws.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.FriendRequestDto

/**
 * ReceivedRequestsContentType - NewFriendsScreen 辅助类
 */
internal class ReceivedRequestsContentType(
    private val contentType: (FriendRequestDto) -> Any?,
    private val items: List<FriendRequestDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
