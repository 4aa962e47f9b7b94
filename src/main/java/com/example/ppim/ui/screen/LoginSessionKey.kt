/*
 * Turns an index-and-item key function into an index-based one over items.
 */
package com.example.ppim.ui.screen

class LoginSessionKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
