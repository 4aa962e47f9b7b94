package com.example.ppim.data.repository

/**
 * messages.status 的取值。MessageDao 把它们拼进 @Query，所以都是编译期常量。
 * 3 为已读（MessageDetailViewModel 直接比较）。
 */
object MessageStatus {
    const val SENDING = 0
    const val SENT = 1
    const val FAILED = 2
    const val RECALLED = 4
}
