/*
 * Key function that returns null for every item and ignores its argument.
 */
package com.example.ppim.ui.screen

object LoginDevicesDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
