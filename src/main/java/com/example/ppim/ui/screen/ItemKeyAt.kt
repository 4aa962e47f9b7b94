package com.example.ppim.ui.screen

/**
 * Implementation class for item key at index.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {

    /**
     * Index must be within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
