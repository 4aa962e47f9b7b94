package com.example.ppim.ui.screen

/**
 * 列表条目的 contentType lambda，始终返回 null。
 */
object NullContentType : (Any?) -> Any? {
    /**
     * Null puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
