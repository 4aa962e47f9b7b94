package com.example.ppim.ui.screen

/**
 * Yields null for every item.
 */
internal object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * The Nothing? return type makes null the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
