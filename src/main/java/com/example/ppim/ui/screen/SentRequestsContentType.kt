/*
 * Adapts a per-request content type function to the index-based form for sent requests; an index
 * outside items throws.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.FriendRequestDto

/**
 * SentRequestsContentType - NewFriendsScreen 辅助类
 */
internal class SentRequestsContentType(
    private val contentType: (FriendRequestDto) -> Any?,
    private val items: List<FriendRequestDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
