package com.example.ppim.ui.screen

/**
 * items 的默认 contentType：对任意元素都返回 null。
 */
object NullItemKey : Function1<Any?, Void?> {
    /**
     * Any element, including null, maps to null; the argument is never read.
     */
    override fun invoke(p1: Any?): Void? = null
}
