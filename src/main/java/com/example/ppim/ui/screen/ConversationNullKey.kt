package com.example.ppim.ui.screen

import com.example.ppim.data.local.entity.ConversationWithOnlineStatus

/**
 * The index must lie within items; the item never affects the result.
 */
class ConversationNullKey(
    private val items: List<ConversationWithOnlineStatus>
) : Function1<Int, Any?> {
    // All items share the same (null) content type
    public final override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
