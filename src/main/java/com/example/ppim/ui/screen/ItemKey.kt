package com.example.ppim.ui.screen

/**
 * items() 的 key lambda：按下标取出条目后计算其 key。
 */
class ItemKey(
    private val items: List<Any?>,
    private val key: (Any?) -> Any
) : (Int) -> Any? {
    /**
     * The index must fall within items. Keys must be unique, because lazy lists reject duplicates.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
