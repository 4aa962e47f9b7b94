/*
 * Adapts a per-item content-type function into a lookup by index over a list.
 */
package com.example.ppim.ui.screen

private class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
