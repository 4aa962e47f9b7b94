package com.example.ppim.ui.screen

class LoginSessionContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read for the index check; sessions have no content type.
        items[index]
        return null
    }
}
