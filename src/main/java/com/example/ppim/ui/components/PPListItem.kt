/*
 * Draws one tappable list row with these parts: a leading avatar or icon, a title with an optional
 * badge slot, and a subtitle. A trailing column holds the time text, a mute icon and the unread
 * count. Title and subtitle go through highlight, which colors each case-insensitive hit of
 * searchKeyword in the theme primary. All state comes from parameters, and the row only reports
 * taps through onClick.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.ui.theme.Dimensions

/**
 * 列表项：头像、标题/副标题（可高亮搜索词）、右侧时间或数值、未读数、免打扰与置顶状态。
 */
@Composable
fun PPListItem(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    searchKeyword: String? = null,
    leadingAvatarAssetKey: String? = null,
    manager: ConfigManager? = null,
    leadingAvatarName: String? = null,
    avatarIcon: ImageVector? = null,
    showAvatar: Boolean = true,
    isOnline: Boolean? = null,
    tertiaryText: String? = null,
    unreadCount: Int = 0,
    isPinned: Boolean = false,
    isMuted: Boolean = false,
    hasMentionMe: Boolean = false,
    showDivider: Boolean = false,
    groupBadge: (@Composable () -> Unit)? = null,
    onClick: () -> Unit = {}
) {
    // Read here because highlight is a plain function and cannot read MaterialTheme itself.
    val highlightColor = MaterialTheme.colorScheme.primary
    // Pinned rows get the surfaceVariant background. The click area covers the whole column,
    // divider included.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(if (isPinned) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceX3),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceX3)
        ) {
            if (showAvatar) {
                // avatarIcon takes priority. When set, it is drawn in primary on an avatarL
                // primaryContainer circle, and the asset key, name and online flag go unused.
                if (avatarIcon != null) {
                    Box(
                        modifier = Modifier
                            .size(Dimensions.avatarL)
                            .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(avatarIcon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    // The name falls back to title when leadingAvatarName is null. avatarUrl is
                    // always null here, so fileKey and configManager are the only image inputs
                    // passed.
                    PPAvatar(
                        avatarUrl = null,
                        name = leadingAvatarName ?: title,
                        size = Dimensions.avatarL,
                        isOnline = isOnline,
                        fileKey = leadingAvatarAssetKey,
                        configManager = manager
                    )
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)) {
                    // weight with fill = false lets the title shrink and ellipsize when the badge
                    // needs room. It still keeps the title only as wide as its text, so the badge
                    // sits right after a short title.
                    Text(
                        text = highlight(title, searchKeyword, highlightColor),
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    groupBadge?.invoke()
                }
                // A mention with no subtitle still yields a line holding just the red prefix.
                if (!subtitle.isNullOrEmpty() || hasMentionMe) {
                    Text(
                        text = buildAnnotatedString {
                            // The prefix is pushed and popped as its own span, so the error color
                            // ends before the subtitle and its keyword hits.
                            if (hasMentionMe) {
                                pushStyle(SpanStyle(color = MaterialTheme.colorScheme.error))
                                append("[有人@我] ")
                                pop()
                            }
                            append(highlight(subtitle.orEmpty(), searchKeyword, highlightColor))
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The trailing column is created only if it has something to show. An unreadCount of 0
            // alone does not create it, but PPBadge still gets the count when time or mute creates
            // the column.
            if (tertiaryText != null || unreadCount > 0 || isMuted) {
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(Dimensions.spaceXS)) {
                    if (tertiaryText != null) {
                        Text(tertiaryText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (isMuted) {
                            Icon(
                                Icons.Outlined.NotificationsOff,
                                contentDescription = "免打扰",
                                tint = MaterialTheme.colorScheme.outline,
                                modifier = Modifier.size(Dimensions.iconS)
                            )
                        }
                        PPBadge(count = unreadCount, type = PPBadgeType.Unread)
                    }
                }
            }
        }
        // The divider starts at pagePaddingHorizontal + avatarL + spaceX3, the same offset as the
        // text column, so it lines up under the title. Without an avatar it starts at the page
        // padding.
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(start = if (showAvatar) Dimensions.pagePaddingHorizontal + Dimensions.avatarL + Dimensions.spaceX3 else Dimensions.pagePaddingHorizontal),
                thickness = Dimensions.borderThin,
                color = MaterialTheme.colorScheme.outlineVariant
            )
        }
    }
}

/** 把 keyword 在 text 中的每次出现（不区分大小写）标成 color */
private fun highlight(text: String, keyword: String?, color: Color): AnnotatedString = buildAnnotatedString {
    // The full text is appended first so styles can be laid over index ranges of it. A null or
    // blank keyword returns it unstyled.
    append(text)
    if (keyword.isNullOrBlank()) return@buildAnnotatedString
    // Matches never overlap, because each new search resumes at the end of the last hit. For
    // "Hello hello" and "HELLO" the spans are 0..5 and 6..11. For "aaa" and "aa" only 0..2 is
    // marked.
    var start = text.indexOf(keyword, ignoreCase = true)
    while (start >= 0) {
        addStyle(SpanStyle(color = color), start, start + keyword.length)
        start = text.indexOf(keyword, start + keyword.length, ignoreCase = true)
    }
}
