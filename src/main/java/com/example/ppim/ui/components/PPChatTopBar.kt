/*
 * Builds a Material 3 TopAppBar for a chat. It shows a back button, then one clickable row with
 * the avatar, the title and an optional status line, then the caller's actions. avatarUrl goes to
 * PPAvatar as its fileKey, with PPAvatar's avatarUrl set to null and configManager passed through.
 * A group chat with no key shows a built-in group icon instead, while a private chat always goes
 * through PPAvatar, which receives the title as its name.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.theme.Dimensions

/**
 * 聊天页顶部栏：返回、头像（avatarUrl 是头像的存储 key）、标题和状态行，点头像/标题调用 onTitleClick；
 * 群聊没有头像时显示群图标。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PPChatTopBar(
    title: String,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    statusText: String? = null,
    statusColor: Color = Color.Unspecified,
    avatarUrl: String? = null,
    configManager: ConfigManager? = null,
    isGroup: Boolean = false,
    onTitleClick: () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {}
) {
    // The row's clickable wraps both the avatar and the text, so a tap on either one calls
    // onTitleClick.
    TopAppBar(
        modifier = modifier,
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        title = {
            Row(
                modifier = Modifier.clickable(onClick = onTitleClick),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
            ) {
                // Blank counts as missing here: a group with "" gets the icon, while a private
                // chat passes a blank or null key on to PPAvatar.
                if (isGroup && avatarUrl.isNullOrBlank()) {
                    // Sized avatarM, the size also given to PPAvatar, so both branches take the
                    // same space next to the title.
                    Box(
                        modifier = Modifier
                            .size(Dimensions.avatarM)
                            .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // contentDescription is null because the icon is decorative next to the
                        // title text.
                        Icon(Icons.Filled.Groups, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    PPAvatar(
                        avatarUrl = null,
                        name = title,
                        size = Dimensions.avatarM,
                        fileKey = avatarUrl,
                        configManager = configManager
                    )
                }
                Column {
                    // The title is kept to one line with an ellipsis so a long name cannot push
                    // the actions off the bar.
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A null or blank status removes the second line entirely, leaving the title
                    // alone in the column.
                    if (!statusText.isNullOrBlank()) {
                        // Color.Unspecified, the default, falls back to onSurfaceVariant; any
                        // other statusColor is used as given.
                        Text(
                            statusText,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (statusColor == Color.Unspecified) MaterialTheme.colorScheme.onSurfaceVariant else statusColor,
                            maxLines = 1
                        )
                    }
                }
            }
        },
        actions = actions
    )
}
