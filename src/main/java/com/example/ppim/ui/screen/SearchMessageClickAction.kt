package com.example.ppim.ui.screen

import com.example.ppim.data.remote.dto.SearchConversationGroup

/**
 * A tap on a conversation's message matches: one match opens the chat at that message with the
 * keyword highlighted; several open the search inside that conversation for the keyword.
 */
class SearchMessageClickAction(
    private val group: SearchConversationGroup,
    private val onSearchMessageClick: (String, Int, String, String, String) -> Unit,
    private val searchKeyword: String?,
    private val onInConvSearchClick: (String, Int, String) -> Unit
) : Function0<Unit> {
    override operator fun invoke() {
        val keyword = searchKeyword.orEmpty()
        if (group.match_count > 1) {
            onInConvSearchClick(group.conv_id.toString(), group.conv_type, keyword)
        } else {
            onSearchMessageClick(group.conv_id.toString(), group.conv_type, group.remark ?: group.name, group.latest_message.id, keyword)
        }
    }
}
