/*
 * Maps every list item, null included, to a null key.
 */
package com.example.ppim.ui.screen

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null;
    }
}
