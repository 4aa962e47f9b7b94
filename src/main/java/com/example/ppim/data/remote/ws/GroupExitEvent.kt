package com.example.ppim.data.remote.ws

/**
 * 用户退出或被移出群聊的事件。
 */
data class GroupExitEvent(
    val groupId: Int,
    val groupName: String,
    val reason: String
)
