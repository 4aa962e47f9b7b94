/*
 * Shows the user's block list from FriendViewModel and lets each entry be unblocked or deleted as
 * a friend. BlacklistScreen collects the view model's blocks and blocksLoading flows. It starts
 * block-event observation and an initial load once, then shows a loader, an empty state or the
 * list. Each row is a BlacklistUserCard that passes the entry's id back as a string, and the
 * screen converts it to Int before calling the view model, with a toast on success or error.
 * Deleting goes through a confirm dialog owned by the card, while unblocking runs straight from
 * the menu.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SettingsBackupRestore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.FriendDto
import com.example.ppim.domain.profile.resolveUserDisplayName
import com.example.ppim.ui.components.PPConfirmDialog
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPLoadingIndicator
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMShapes
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * 黑名单列表页面
 *
 * 交互：移出黑名单与删除好友。
 */
@Composable
fun BlacklistScreen(
    onBack: () -> Unit,
    viewModel: FriendViewModel = hiltViewModel()
) {
    // collectAsState recomposes the screen whenever either flow emits, so the when-branch below is
    // chosen again after every load or change.
    val blocks by viewModel.blocks.collectAsState()
    val blocksLoading by viewModel.blocksLoading.collectAsState()

    // Both messages are resolved here because stringResource needs composition, while the
    // onSuccess lambdas that show them run later, outside it.
    val unblockedMsg = stringResource(R.string.toast_unblocked)
    val deletedMsg = stringResource(R.string.toast_friend_deleted)

    // Keyed on Unit, so it runs once each time the screen enters composition, not on
    // recomposition. Observation is started before the first load.
    LaunchedEffect(Unit) {
        viewModel.observeBlockEvents()
        viewModel.loadBlocks()
    }

    Scaffold(
        topBar = {
            PPTopBar(
                title = stringResource(R.string.blacklist),
                showBack = true,
                onBack = onBack,
                actions = {
                    BlacklistScreenTopActions(model = viewModel, blocksLoading = blocksLoading)
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        when {
            // The loader shows only while a load is running and nothing is cached. For example, a
            // refresh with 3 entries already present keeps the list on screen instead of blanking
            // it.
            blocksLoading && blocks.isEmpty() -> PPLoadingIndicator()

            // Reached when the list is empty and no load is running, including after a load that
            // returned nothing.
            blocks.isEmpty() -> PPEmptyState(
                title = "黑名单是空的",
                icon = Icons.Outlined.Shield,
                iconTint = MaterialTheme.colorScheme.tertiary,
                iconBgColor = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.5f),
                subtitle = "您还没有拉黑任何人"
            )

            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(Dimensions.pagePaddingHorizontal)
            ) {
                // The card hands back dto.id as a string, and toInt turns it back into the Int the
                // view model calls take. Error values from the view model go to showError,
                // successes to the pre-resolved toast text.
                items(blocks) { dto ->
                    BlacklistUserCard(
                        dto = dto,
                        configManager = viewModel.configManager,
                        onUnblock = { viewModel.unblockFriend(it.toInt(), onSuccess = { PPToastManager.showSuccess(unblockedMsg) }, onError = { e -> PPToastManager.showError(e) }) },
                        onDelete = { viewModel.deleteFriend(it.toInt(), onSuccess = { PPToastManager.showSuccess(deletedMsg) }, onError = { e -> PPToastManager.showError(e) }) }
                    )
                }
            }
        }
    }
}

/**
 * Stateless toward the data. It never changes the list itself and only reports the chosen action
 * with the entry's id string, leaving the screen to run it.
 */
@Composable
fun BlacklistUserCard(
    dto: FriendDto,
    configManager: ConfigManager,
    onUnblock: (String) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The id string is passed as the fallback, so the avatar, the title and the delete dialog all
    // get the same name even when the name fields give none.
    val displayName = resolveUserDisplayName(
        remark = dto.remark,
        nickname = dto.nickname,
        username = dto.username,
        fallback = dto.id.toString()
    )

    // Kept outside the Card so the confirm dialog below can be shown after the card. Each card
    // remembers its own flag, so only the card that asked shows a dialog.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = PPIMShapes.Card,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // 每张卡片各自的更多操作菜单开关
        var expanded by remember { mutableStateOf(false) }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimensions.cardPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PPAvatar(
                fileKey = dto.avatarUrl,
                size = Dimensions.avatarL,
                name = displayName,
                configManager = configManager
            )

            Spacer(Modifier.width(8.dp))

            // weight(1f) gives the text column all width left after the avatar and button. A long
            // name is then cut with an ellipsis instead of pushing the menu button off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(R.string.blacklisted),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.tertiary
                )
            }

            // The Box gives the DropdownMenu the button as its anchor, so the menu opens next to
            // the button that opened it.
            Box {
                IconButton(
                    onClick = { expanded = true },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MoreVert,
                        contentDescription = "更多操作",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.size(16.dp)
                    )
                }

                // Tapping outside the menu or pressing back closes it through onDismissRequest.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    // Unblock acts at once with no confirmation. The menu is closed before the
                    // callback so it does not stay open while the request runs.
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Rounded.SettingsBackupRestore,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.unblock))
                            }
                        },
                        onClick = {
                            expanded = false
                            onUnblock(dto.id.toString())
                        }
                    )
                    // Delete only raises showDeleteConfirm. onDelete runs only after the user
                    // confirms in the dialog below.
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Rounded.PersonRemove,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    stringResource(R.string.delete_friend),
                                    color = MaterialTheme.colorScheme.error
                                )
                            }
                        },
                        onClick = {
                            expanded = false
                            showDeleteConfirm = true
                        }
                    )
                }
            }
        }
    }

    // Confirming clears the flag before calling onDelete, so the dialog closes even if the
    // deletion fails. Dismissing only clears the flag, and no request is sent.
    if (showDeleteConfirm) {
        PPConfirmDialog(
            title = "删除好友",
            message = "确定要删除好友 $displayName 吗？删除后将无法恢复。",
            confirmText = "删除",
            isDestructive = true,
            onConfirm = {
                showDeleteConfirm = false
                onDelete(dto.id.toString())
            },
            onDismiss = { showDeleteConfirm = false }
        )
    }
}

/** 顶栏右侧：刷新黑名单，加载中不可点。 */
@Composable
private fun BlacklistScreenTopActions(model: FriendViewModel, blocksLoading: Boolean) {
    // Disabled while blocksLoading is true, so this button cannot start a second load while one is
    // running. The flag comes from the same state the screen collects.
    IconButton(onClick = { model.loadBlocks() }, enabled = !blocksLoading) {
        Icon(Icons.Rounded.Refresh, contentDescription = "刷新", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Only a themed placeholder text is drawn on a phone-sized canvas; neither BlacklistScreen nor
 * BlacklistUserCard appears in this preview.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
private fun BlacklistScreenPreview() {
    PPIMTheme {
        // 预览中无法使用 hiltViewModel()
        Text("预览请运行在设备上")
    }
}
