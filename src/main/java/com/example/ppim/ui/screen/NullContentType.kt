/*
 * Content-type function that returns null for any item passed to it.
 */
package com.example.ppim.ui.screen

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
