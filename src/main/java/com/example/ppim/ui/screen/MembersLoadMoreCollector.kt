/*
 * Reacts to each emitted last-visible index by asking GroupViewModel for the next page of members.
 * It reads the member list, has-more flag, loading flag and search text from state at each emit,
 * so every check uses the current values rather than those at construction.
 */
package com.example.ppim.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.ui.viewmodel.GroupViewModel
import kotlinx.coroutines.flow.FlowCollector

private class MembersLoadMoreCollector(
    private val viewModel: GroupViewModel,
    private val groupId: String,
    private val membersState: State<List<GroupMemberDto>>,
    private val membersHasMoreState: State<Boolean>,
    private val membersLoadingState: State<Boolean>,
    private val searchQueryState: MutableState<String>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A null index is ignored and requests nothing.
        val lastIndex = value ?: return
        // Request the next page once the visible index comes within 5 items of the end.
        if (lastIndex >= membersState.value.size - 5 &&
            membersHasMoreState.value &&
            !membersLoadingState.value
        ) {
            // With 20 members, index 15 qualifies (15 >= 15) and 14 does not; with fewer than 5
            // members the bound is negative, so any index qualifies. An empty search query is
            // passed as a null keyword.
            viewModel.loadMembers(
                groupId.toInt(),
                loadMore = true,
                keyword = searchQueryState.value.ifEmpty { null }
            )
        }
    }
}
