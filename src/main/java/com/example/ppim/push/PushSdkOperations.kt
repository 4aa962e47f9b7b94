/*
 * Push SDK calls behind an interface, each reporting success as a Boolean.
 */
package com.example.ppim.push

/** 可替换的推送 SDK 操作边界。 */
interface PushSdkOperations {
    fun enableFcmAutoInit(): Boolean
    fun initializeJPush(debug: Boolean): Boolean
    fun clearJPushBadge(): Boolean
}
