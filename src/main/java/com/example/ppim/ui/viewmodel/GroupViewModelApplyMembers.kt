/*
 * Merges a page of group members into view model state when isCurrentRead, given true as its third
 * argument, accepts the session and revision; otherwise no state changes.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AuthSessionSnapshot
import com.example.ppim.data.remote.dto.GroupMembersResponse

suspend fun GroupViewModel.applyMembers(
    response: GroupMembersResponse,
    session: AuthSessionSnapshot,
    revision: Long,
    loadMore: Boolean,
) {
    if (isCurrentRead(session, revision, true)) {
        val currentMembers = _members.value
        // With loadMore, 20 held members plus a 10-item page give 30; without it, the page
        // replaces the list.
        _members.value = if (loadMore) currentMembers + response.items else response.items
        _membersHasMore.value = response.has_more
        membersNextCursor = if (response.has_more) response.next_cursor else null
        _membersLoading.value = false
    }
}
