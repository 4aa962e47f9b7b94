/*
 * Click handler for one search-result group that chooses between searching inside the conversation
 * and opening a single matched message.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.SearchConversationGroup

class SearchGroupClickAction(
    private val group: SearchConversationGroup,
    private val onSearchMessageClick: (String, Int, String, String, String) -> Unit,
    private val searchKeyword: String,
    private val onInConvSearchClick: (String, Int, String) -> Unit
) : Function0<Unit> {
    public final override operator fun invoke() {
        // A match count above 1 opens in-conversation search with the keyword. A count of 1 or
        // less opens the latest message, labelled by its remark or else its name.
        if (group.match_count > 1) {
            onInConvSearchClick(
                group.conv_id.toString(),
                group.conv_type,
                searchKeyword
            )
        } else {
            onSearchMessageClick(
                group.conv_id.toString(),
                group.conv_type,
                group.remark ?: group.name,
                group.latest_message.id,
                searchKeyword
            )
        }
    }
}
