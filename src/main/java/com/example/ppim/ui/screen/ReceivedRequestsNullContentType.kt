/*
 * Content type function that ignores its argument and always returns null.
 */
package com.example.ppim.ui.screen

/**
 * ReceivedRequestsNullContentType - NewFriendsScreen 辅助类
 */
internal object ReceivedRequestsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
