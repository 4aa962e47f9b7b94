package com.example.ppim.ui.screen

/**
 * Implementation class for item content type at index.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {

    /**
     * Index must be within items; the returned content type may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
