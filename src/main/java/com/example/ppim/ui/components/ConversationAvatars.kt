/*
 * Both avatars send a value starting with "http" to PPAvatar as avatarUrl and anything else as
 * fileKey.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// 会话列表里的单聊/群聊头像：avatarUrl 以 http 开头时按地址加载，否则按存储 key 取缩略图

@Composable
fun PrivateAvatar(userId: Int, userName: String, avatarUrl: String?, size: Dp) {
    // Null counts as not a URL, so PPAvatar then gets null for both; "avatars/7.jpg" would go to
    // fileKey.
    val isUrl = avatarUrl?.startsWith("http") == true
    PPAvatar(avatarUrl = avatarUrl.takeIf { isUrl }, name = userName, size = size, fileKey = avatarUrl.takeUnless { isUrl })
}

@Composable
fun GroupAvatar(groupId: Int, groupName: String, avatarUrl: String?, size: Dp) {
    val isUrl = avatarUrl?.startsWith("http") == true
    PPAvatar(avatarUrl = avatarUrl.takeIf { isUrl }, name = groupName, size = size, fileKey = avatarUrl.takeUnless { isUrl })
}
