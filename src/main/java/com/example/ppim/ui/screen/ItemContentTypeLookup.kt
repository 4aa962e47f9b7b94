/*
 * Maps a list index to the contentType function's result for that element.
 */
package com.example.ppim.ui.screen

/** 按下标取出元素并计算其 contentType。 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
