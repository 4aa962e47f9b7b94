/*
 * Maps a list index to the key function's result for that element.
 */
package com.example.ppim.ui.screen

/** 按下标取出元素并计算其 key。 */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
