/*
 * Gives every conversation index a null content type, after first reading items[index].
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationWithOnlineStatus

class ConversationListSectionContentType(
    private val items: List<ConversationWithOnlineStatus>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
