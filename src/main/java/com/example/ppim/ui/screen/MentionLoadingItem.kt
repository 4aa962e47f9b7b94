/*
 * Shows a small centered spinner as a lazy-list item and, while that item is composed, runs
 * loadMentionMembers for the group. The MutableState holders for the cursor, loading flag,
 * members, hasMore and error are handed to the loader, so it can update them. Because the effect
 * is keyed on nextCursor.value, a new cursor cancels any load still running and starts another.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ppim.data.remote.dto.MentionMember
import com.example.ppim.data.remote.dto.MentionMemberPage
import com.example.ppim.util.Resource

@Composable
private fun LazyItemScope.MentionLoadingItem(
    loadMembers: suspend (Int, String?) -> Resource<MentionMemberPage>,
    groupId: Int,
    nextCursor: MutableState<String?>,
    isLoadingMore: MutableState<Boolean>,
    members: MutableState<List<MentionMember>>,
    hasMore: MutableState<Boolean>,
    loadError: MutableState<String?>
) {
    // Loads the next page whenever the cursor changes
    LaunchedEffect(nextCursor.value) {
        // The effect's coroutine is cancelled if this item leaves composition, for example when it
        // is scrolled away, so a load in progress can stop partway.
        loadMentionMembers(loadMembers, groupId, isLoadingMore, nextCursor, members, hasMore, loadError)
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp))
    }
}
