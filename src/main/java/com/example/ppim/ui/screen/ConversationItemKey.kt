/*
 * Wraps a key function that takes an index and an item so that callers can pass only an index,
 * with the item looked up in the captured list.
 */
package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationWithOnlineStatus

class ConversationItemKey(
    private val key: (Int, ConversationWithOnlineStatus) -> Any,
    private val items: List<ConversationWithOnlineStatus>
) : Function1<Int, Any> {
    public final override operator fun invoke(index: Int): Any {
        return key(
            index,
            items[index]
        )
    }
}
