/*
 * Turns a per-item content-type function into the index-based form by applying it to items[index].
 */
package com.example.ppim.ui.screen

internal class NoticesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
