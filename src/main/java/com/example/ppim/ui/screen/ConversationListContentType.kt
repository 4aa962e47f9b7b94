/*
 * Returns null as the content type for every index, after reading items[index].
 */
package com.example.ppim.ui.screen

class ConversationListContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
