package com.example.ppim.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.example.ppim.data.local.ConfigManager

/**
 * The profile card's own avatar: the picture stored under avatarKey (the text avatar from avatarId
 * while it loads or when there is none); a tap calls onViewAvatar. The gender is not drawn here.
 */
@Composable
fun AvatarComponent(
    avatarKey: String?,
    gender: Int,
    configManager: ConfigManager,
    size: Dp,
    avatarId: String?,
    onViewAvatar: () -> Unit
) {
    PPAvatar(name = avatarId.orEmpty(), size = size, fileKey = avatarKey, configManager = configManager, onClick = onViewAvatar)
}
