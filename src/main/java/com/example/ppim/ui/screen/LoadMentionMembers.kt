/*
 * Loads the group's mention members one page at a time and appends each page to shared Compose
 * state. It also tracks the next cursor, whether more pages remain, and the last error.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.viewmodel.ChatViewModel
import androidx.compose.runtime.MutableState
import com.example.ppim.data.remote.dto.MentionMember
import com.example.ppim.data.remote.dto.MentionMemberPage
import com.example.ppim.util.Resource

private suspend fun loadMentionMembers(model: ChatViewModel, groupId: Int, keyword: String) =
    model.getMentionMembers(groupId, keyword)

internal suspend fun loadMentionMembers(
    loadMembers: suspend (Int, String?) -> Resource<MentionMemberPage>,
    groupId: Int,
    isLoadingMore: MutableState<Boolean>,
    nextCursor: MutableState<String?>,
    members: MutableState<List<MentionMember>>,
    hasMore: MutableState<Boolean>,
    loadError: MutableState<String?>
) {
    // Returns early while a load is running, so repeated triggers do not fetch the same cursor
    // twice.
    if (isLoadingMore.value) return
    isLoadingMore.value = true
    val res = loadMembers(groupId, nextCursor.value)
    when (res) {
        is Resource.Success -> {
            val page = res.data!!
            // Appends rather than replaces: 20 loaded members plus a page of 20 gives 40.
            members.value = members.value + page.members
            nextCursor.value = page.next_cursor
            hasMore.value = page.has_more
            loadError.value = null
        }

        is Resource.Error -> loadError.value = res.message!!
        is Resource.Loading -> Unit
    }
    isLoadingMore.value = false
}
