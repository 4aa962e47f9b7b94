/*
 * Turns a per-item contentType function into an index-based one by reading items[index] first. An
 * index outside the list throws.
 */
package com.example.ppim.ui.screen

/**
 * items() 的 contentType lambda：按下标取出条目后计算其 contentType。
 */
class ItemContentType(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
