/*
 * Turns a key function over index and message into an index-only key lookup.
 */
package com.example.ppim.ui.screen

private fun itemKeyFor(key: (Int, com.example.ppim.data.local.entity.MessageEntity) -> Any?, items: List<com.example.ppim.data.local.entity.MessageEntity>): (Int) -> Any? =
    { index -> key(index, items[index]) }
