/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.example.ppim.ui.screen

internal object NoticesNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
