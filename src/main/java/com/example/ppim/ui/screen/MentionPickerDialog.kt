/*
 * Shows a panel of group members to pick for an @-mention, fetched page by page through the
 * caller's suspend loader, which takes the group id and a cursor (null for the first page). The
 * first page loads whenever groupId changes. Later pages load when the trailing spinner item is
 * composed in the list, which happens as the user scrolls to the end. The remembered state below
 * decides whether a spinner, an empty or error message, or the list is drawn. Choosing a row or
 * the synthetic all-members entry is forwarded through onSelect.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.ppim.data.remote.dto.MentionMember
import com.example.ppim.data.remote.dto.MentionMemberPage
import com.example.ppim.util.Resource

@Composable
fun MentionPickerPanel(
    groupId: Int,
    allMemberAvatar: String? = null,
    memberCount: Int = 0,
    onSelect: (MentionMember) -> Unit,
    loadMembers: suspend (Int, String?) -> Resource<MentionMemberPage>,
    modifier: Modifier = Modifier
) {
    // All paging state is local to this composition; a new groupId reruns the loader but keeps the
    // current members until the first page replaces them.
    var members by remember { mutableStateOf<List<MentionMember>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // A null cursor stops further page requests, because the load-more effect returns early when
    // it finds no cursor.
    var nextCursor by remember { mutableStateOf<String?>(null) }
    // Only when this is true is the load_more item emitted, and it is that item which triggers the
    // next fetch.
    var hasMore by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Construct the "All Members" virtual item (only show for groups with ≥ 1 member)
    val allMemberItem = remember(memberCount, allMemberAvatar) {
        // With memberCount 0 no all-members row appears; with 1 or more it is placed above the
        // real members using user_id -1.
        if (memberCount >= 1) {
            MentionMember(
                user_id = -1,
                display_name = "全体成员",
                avatar_storage_key = allMemberAvatar
            )
        } else null
    }

    // Keyed only on groupId, so changing the group cancels any unfinished first-page request and
    // starts over; new loadMembers or memberCount values alone do not reload.
    LaunchedEffect(groupId) {
        // Load first page
        isLoading = true
        when (val result = loadMembers(groupId, null)) {
            is Resource.Success -> {
                // A Success is assumed to carry data; a null page would throw here.
                val page = result.data!!
                members = page.members
                nextCursor = page.next_cursor
                hasMore = page.has_more
                loadError = null
            }
            is Resource.Error -> {
                // Members already loaded are kept, so a failed reload leaves the old list on
                // screen with the error row below it.
                loadError = result.message!!
            }
            is Resource.Loading -> Unit
        }
        isLoading = false
    }

    Surface(
        modifier = modifier
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp
    ) {
        Column {
            HorizontalDivider()

            // Branches are checked in order: the spinner shows only while loading with nothing to
            // display, then the message box, then the list, so a reload with existing members
            // keeps showing the list.
            when {
                // Initial load spinner
                isLoading && members.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
                // Empty state
                members.isEmpty() -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shows the load error in the error color, or the not-found placeholder
                        // when loading succeeded but returned no members.
                        Text(
                            text = loadError ?: "未找到成员",
                            color = if (loadError != null) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Member list
                else -> {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                    ) {
                        // "All Members" virtual item at the top
                        allMemberItem?.let { allItem ->
                            item(key = "all_members") {
                                // The helper's result is invoked with this item scope as its
                                // argument.
                                AllMemberItemContent(onSelect, allItem)(this)
                            }
                        }

                        // user_id serves as the item key, so it must be unique across all appended
                        // pages because LazyColumn rejects duplicate keys.
                        itemsIndexed(
                            members,
                            key = { _, m -> m.user_id }
                        ) { index, member ->
                            MentionListRow(member = member, index = index, onSelect = onSelect, members = members)
                        }

                        // Error row shown below the already loaded members
                        if (loadError != null) {
                            item(key = "load_error") {
                                LoadErrorItem(loadError)(this)
                            }
                        }

                        // Infinite scroll trigger (only when no error blocking pagination)
                        if (hasMore && loadError == null) {
                            item(key = "load_more") {
                                // Runs when the trigger item enters composition and again whenever
                                // nextCursor changes while it stays composed, so each new cursor
                                // can fetch the next page.
                                LaunchedEffect(nextCursor) {
                                    // Prevents a second concurrent request while one is still in
                                    // flight.
                                    if (isLoadingMore) return@LaunchedEffect
                                    val cursor = nextCursor ?: return@LaunchedEffect
                                    isLoadingMore = true
                                    // The finally block resets the flag even if the effect is
                                    // cancelled or the loader throws.
                                    val result = try { loadMembers(groupId, cursor) } finally { isLoadingMore = false }
                                    when (result) {
                                        is Resource.Success -> {
                                            val page = result.data!!
                                            // New pages are appended, e.g. 20 loaded plus a page
                                            // of 20 gives 40 rows.
                                            members = members + page.members
                                            nextCursor = page.next_cursor
                                            hasMore = page.has_more
                                        }
                                        is Resource.Error -> {
                                            // Recording the message removes the trigger item on
                                            // the next composition and adds the error row.
                                            loadError = result.message
                                        }
                                        is Resource.Loading -> Unit
                                    }
                                    isLoadingMore = false
                                }
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
