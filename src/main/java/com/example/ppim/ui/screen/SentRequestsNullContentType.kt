/*
 * Content type function for sent requests that ignores its argument and always returns null.
 */
package com.example.ppim.ui.screen

/**
 * SentRequestsNullContentType - NewFriendsScreen 辅助类
 */
internal object SentRequestsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
