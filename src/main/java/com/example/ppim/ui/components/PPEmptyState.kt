/*
 * Renders a centered, padded, full-width empty state in one of two forms: text such as an emoji at
 * 48sp, or a vector icon on a tinted circle. Both public overloads pass their icon as a composable
 * slot to the private EmptyStateColumn. That keeps the layout, the spacing and the rules for
 * skipping a blank title or subtitle in one place.
 */
package com.example.ppim.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.example.ppim.ui.theme.Dimensions

/**
 * 空状态：表情图标、标题和说明文字，居中显示。
 */
@Composable
fun PPEmptyState(
    title: String = "",
    modifier: Modifier = Modifier,
    icon: String? = null,
    subtitle: String? = null
) {
    // title defaults to empty here, and the column drops a blank title, so a caller can show just
    // the icon and subtitle.
    EmptyStateColumn(title = title, text = subtitle, modifier = modifier) {
        // With icon null the slot draws nothing, so the column starts straight with the title.
        if (icon != null) Text(icon, fontSize = 48.sp)
    }
}

/** 空状态（矢量图标，放在浅色圆底上） */
@Composable
fun PPEmptyState(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    iconBgColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    subtitle: String? = null
) {
    EmptyStateColumn(title = title, text = subtitle, modifier = modifier) {
        // The avatarXXL circle holds an iconL icon centered. contentDescription is null, so the
        // icon is treated as decoration.
        Box(
            modifier = Modifier.size(Dimensions.avatarXXL).background(iconBgColor, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(Dimensions.iconL))
        }
    }
}

/**
 * Stacks icon, title and subtitle spaceS apart. The caller's modifier comes first, so fillMaxWidth
 * and the spaceXL padding are added on top of it.
 */
@Composable
private fun EmptyStateColumn(
    title: String,
    text: String?,
    modifier: Modifier,
    icon: @Composable () -> Unit
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(Dimensions.spaceXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
    ) {
        icon()
        if (title.isNotBlank()) {
            Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
        // isNullOrBlank covers both a null subtitle and one made only of spaces. Neither leaves an
        // empty, spaced gap.
        if (!text.isNullOrBlank()) {
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
