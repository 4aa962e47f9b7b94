package com.example.ppim.ui.screen

internal class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items, or the list lookup throws.
        return key.invoke(this.items[index]);
    }
}
