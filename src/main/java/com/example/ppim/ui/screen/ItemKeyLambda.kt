/*
 * Adapts a per-item key function into a lookup by index over a list.
 */
package com.example.ppim.ui.screen

private class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
