package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.GroupEntity
import com.example.ppim.ui.components.PPBadge
import com.example.ppim.ui.components.PPBadgeType
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPListItem
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 我的群组页面
 */
@Composable
fun GroupsScreen(
    onBack: () -> Unit = {},
    onGroupClick: (String) -> Unit = {},
    onNavigateToCreateGroup: () -> Unit = {},
    onNavigateToGroupRequests: () -> Unit = {},
    onNavigateToSearchPublicGroup: () -> Unit = {},
    viewModel: GroupViewModel = hiltViewModel()
) {
    val context = LocalContext.current

    var searchQuery by remember { mutableStateOf("") }
    // Starts as an empty list, so the empty state can show for a frame before the flow emits.
    val groups by viewModel.filteredGroups.collectAsState(initial = emptyList())
    var showMoreMenu by remember { mutableStateOf(false) }

    // Reruns on every change of searchQuery and passes it to the view model, which filters groups
    // from it. It also runs once on first composition with the empty query.
    LaunchedEffect(searchQuery) {
        viewModel.updateSearchKeyword(searchQuery)
    }

    Scaffold(
        topBar = {
            PPTopBar(
                title = stringResource(R.string.my_groups),
                onBack = onBack,
                showBack = true
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Dimensions.pagePaddingHorizontal)
                    .padding(vertical = Dimensions.spaceS),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
            ) {
                Box {
                    IconButton(
                        onClick = onNavigateToGroupRequests,
                        modifier = Modifier.size(40.dp)
                    ) { Icon(Icons.Default.Notifications, contentDescription = "群通知") }
                    val unreadCount by viewModel.groupInviteUnreadCount.collectAsState()
                    // The badge is hidden at zero. The offset pulls it in from the button's
                    // top-right corner so it overlaps the icon area.
                    if (unreadCount > 0) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = (-4).dp, y = 4.dp)
                        ) {
                            PPBadge(count = unreadCount, type = PPBadgeType.Unread)
                        }
                    }
                }

                PPSearchBar(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "搜索我的群组"
                )

                Box {
                    IconButton(
                        onClick = { showMoreMenu = !showMoreMenu },
                        modifier = Modifier.size(40.dp)
                    ) { Icon(Icons.Default.MoreVert, contentDescription = "更多") }
                    DropdownMenu(
                        expanded = showMoreMenu,
                        onDismissRequest = { showMoreMenu = false }
                    ) {
                        DropdownMenuItem(
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            text = { Text("搜索群组") },
                            onClick = {
                                showMoreMenu = false
                                onNavigateToSearchPublicGroup()
                            }
                        )
                        DropdownMenuItem(
                            leadingIcon = { Icon(Icons.Default.GroupAdd, contentDescription = null) },
                            text = { Text("创建群组") },
                            onClick = {
                                showMoreMenu = false
                                onNavigateToCreateGroup()
                            }
                        )
                    }
                }
            }

            // A blank query, including one of only spaces, means the user has no groups. Any other
            // query means the filter matched nothing.
            if (groups.isEmpty()) {
                PPEmptyState(
                    title = if (searchQuery.isBlank()) "暂无群组" else "无搜索结果",
                    subtitle = if (searchQuery.isBlank()) "快去创建或加入群组吧" else "换个关键词试试",
                    icon = if (searchQuery.isBlank()) "👥" else "🔍"
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize()
                ) {
                    itemsIndexed(
                        items = groups,
                        key = { _, group -> group.id }
                    ) { index, group ->
                        GroupListItem(
                            entity = group,
                            manager = viewModel.configManager,
                            onClick = { onGroupClick(group.id.toString()) }
                        )
                        // Draws a divider only between rows, never after the last. With three
                        // groups, dividers follow index 0 and 1 only.
                        if (index < groups.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(
                                    start = Dimensions.pagePaddingHorizontal + Dimensions.avatarL + Dimensions.spaceM,
                                    end = Dimensions.pagePaddingHorizontal
                                ),
                                thickness = Dimensions.borderThin,
                                color = MaterialTheme.colorScheme.outline
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 群组列表项
 */
@Composable
private fun GroupListItem(
    entity: GroupEntity,
    manager: ConfigManager,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    PPListItem(
        title = entity.name,
        modifier = modifier,
        tertiaryText = "${entity.memberCount}人",
        leadingAvatarAssetKey = entity.avatarStorageKey,
        manager = manager,
        leadingAvatarName = entity.name,
        avatarIcon = null,
        showAvatar = true,
        onClick = onClick
    )
}

@Preview(showSystemUi = true, showBackground = true)
@Composable
private fun GroupsScreenPreview() {
    PPIMTheme { }
}
