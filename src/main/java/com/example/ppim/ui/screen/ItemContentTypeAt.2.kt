package com.example.ppim.ui.screen

internal class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items, or the list lookup throws.
        return contentType.invoke(this.items[index]);
    }
}
