/*
 * Renders a centered group profile card from a GroupDto: the avatar, the name, an optional group
 * number with a copy button, an optional description, and a row of chips for member count, the
 * viewer's role and a muted state. All inputs come from the constructor, and each composition of
 * invoke reads them afresh. Clicks leave only through the onAvatarClick and onGroupNumberCopy
 * callbacks, so the card itself holds no state.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.GroupDto
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.theme.Dimensions

internal class GroupInfoCardContent(
  private val dto: GroupDto,
  private val originalAvatarUrl: String?,
  private val onAvatarClick: ((String) -> Unit)?,
  private val configManager: ConfigManager,
  private val onGroupNumberCopy: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    val name = dto.name
    // The avatar is only clickable when there is an original image to show
    val avatarClick = if (originalAvatarUrl != null && onAvatarClick != null) { { onAvatarClick.invoke(originalAvatarUrl) } } else { null }
    // An empty group_number is treated like null, so neither the number row nor its copy button
    // appears; for example "" yields null while "123" is kept.
    val groupNumber = dto.group_number?.takeIf { it.isNotEmpty() }
    val description = dto.description
    Column(
      modifier = Modifier.fillMaxWidth().padding(Dimensions.spaceL),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      PPAvatar(
        name = name,
        size = 80.dp,
        onClick = avatarClick,
        fileKey = dto.avatar_storage_key,
        configManager = configManager,
      )
      Spacer(modifier = Modifier.height(Dimensions.spaceM))
      Text(
        text = name,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
      )
      // The copy button passes the same non-null number shown in the label, so the copied value
      // matches the displayed one.
      groupNumber?.let { nonNullNumber ->
        Spacer(modifier = Modifier.height(Dimensions.spaceXS))
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            text = "群号: $nonNullNumber",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
          )
          IconButton(onClick = { onGroupNumberCopy.invoke(nonNullNumber) }) {
            Icon(Icons.Outlined.ContentCopy, contentDescription = null)
          }
        }
      }
      // The description shows only when it has text, and it is capped at three centered lines.
      if (!description.isNullOrEmpty()) {
        Spacer(modifier = Modifier.height(Dimensions.spaceS))
        Text(
          text = description,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          textAlign = TextAlign.Center,
          maxLines = 3,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
      Spacer(modifier = Modifier.height(Dimensions.spaceM))
      Row(horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)) {
        InfoChip(Icons.Outlined.People, "${dto.member_count} 人")
        // A my_role of 2 maps to the owner label and 1 to the administrator label; any other
        // value, including null, falls back to the member label.
        InfoChip(Icons.Outlined.Badge, when (dto.my_role) {
            2 -> "群主"
            1 -> "管理员"
            else -> "成员"
          })
        // Comparing with true keeps a null forbidden_speech from showing the muted chip; when
        // shown, the chip uses the theme's error color.
        if (dto.forbidden_speech == true) {
          InfoChip(Icons.AutoMirrored.Outlined.VolumeOff, "禁言中", MaterialTheme.colorScheme.error)
        }
      }
    }
  }
}
