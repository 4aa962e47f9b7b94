package com.example.ppim.ui.screen

/**
 * Turns a key of (index, item) into one of index alone; the index must be within items.
 */
private fun itemKeyFor(key: (Int, ChatMessage) -> Any?, items: List<ChatMessage>): (Int) -> Any? =
    { index -> key(index, items[index]) }
