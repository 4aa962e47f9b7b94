/*
 * Turns a two-argument key lambda into an index-only key function by passing both the index and
 * items[index].
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationWithOnlineStatus

class ConversationListKeyFunction(
    private val key: (Int, ConversationWithOnlineStatus) -> Any,
    private val items: List<ConversationWithOnlineStatus>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
