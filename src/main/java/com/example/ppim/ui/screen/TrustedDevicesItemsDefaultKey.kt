/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.example.ppim.ui.screen

private object TrustedDevicesItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
