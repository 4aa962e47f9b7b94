package com.example.ppim.data.repository

/**
 * 存储目录前缀常量
 */
object StoragePrefix {
    /** 群头像 */
    const val GROUP_AVATARS = "group_avatars"
    /** 用户头像 */
    const val USER_AVATARS = "user_avatars"
    /** 动态 */
    const val DYNAMIC_POSTS = "dynamic_posts"
    /** 消息 */
    const val MESSAGES = "messages"
    /** 举报 */
    const val REPORTS = "reports"
    /** 群公告 */
    const val GROUP_NOTICES = "group_notices"
    /** 其他 */
    const val MISC = "misc"
}
