/*
 * Shows the user's friends as a searchable, checkable list and sends the checked friends a group
 * invitation. The friend list comes from FriendViewModel as Compose state. The search text, the
 * chosen friend ids and an in-flight flag live in remembered local state. The filtered list is
 * rebuilt only when the friends or the query change. The top bar action passes the chosen ids to
 * GroupViewModel.inviteToGroup, whose callbacks clear the flag, show a toast and, on success,
 * leave the screen. Each row is drawn by FriendSelectItem, and tapping it adds or removes that
 * friend's id from the selection.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.FriendViewModel
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 邀请好友入群页面
 *
 * 从好友列表中选择要邀请的好友，发送群邀请。
 */
@Composable
fun InviteToGroupScreen(
    groupId: String,
    onBack: () -> Unit = {},
    groupViewModel: GroupViewModel = hiltViewModel(),
    friendViewModel: FriendViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // Until the flow emits, the initial empty list makes the screen show the empty state rather
    // than a loading indicator.
    val friends by friendViewModel.friendList.collectAsState(initial = emptyList())

    var searchQuery by remember { mutableStateOf("") }
    // Holds FriendEntity.id values in an immutable Set that is replaced on every change, so
    // Compose sees a new value and recomposes. Searching does not clear it, so chosen friends
    // hidden by the current filter are still counted and invited.
    var selectedFriends by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var isInviting by remember { mutableStateOf(false) }

    // 过滤好友列表
    val filteredFriends = remember(friends, searchQuery) {
        // A blank query, including one made only of spaces, returns the whole list unfiltered.
        if (searchQuery.isBlank()) friends
        else {
            friends.filter {
                // The non-null nickname, remark and username are joined with spaces and matched
                // case-insensitively as a substring. For example, nickname "Alice", remark null
                // and username "ali01" give "alice ali01", and the query "LI0" matches it.
                listOfNotNull(it.nickname, it.remark, it.username)
                    .joinToString(" ")
                    .lowercase()
                    .contains(searchQuery.lowercase())
            }
        }
    }

    Scaffold(
        topBar = {
            PPTopBar(
                title = "邀请好友入群",
                showBack = true,
                onBack = onBack,
                actions = {
                    TextButton(
                        onClick = {
                            if (selectedFriends.isNotEmpty() && !isInviting) {
                                // The flag is set before the request so that repeated taps are
                                // ignored, both by the check above and by the disabled button.
                                // Both callbacks reset it.
                                isInviting = true
                                // groupId must be a decimal integer string, because toInt() throws
                                // otherwise. On success the message may be null, in which case no
                                // toast is shown. On error the screen stays open with the
                                // selection kept, so the user can retry.
                                groupViewModel.inviteToGroup(
                                    groupId = groupId.toInt(),
                                    userIds = selectedFriends.toList(),
                                    onSuccess = { message ->
                                        isInviting = false
                                        message?.let { PPToastManager.showSuccess(it) }
                                        onBack()
                                    },
                                    onError = { error ->
                                        isInviting = false
                                        PPToastManager.showError(error)
                                    },
                                )
                            }
                        },
                        enabled = selectedFriends.isNotEmpty() && !isInviting,
                    ) {
                        // While the request runs, a small spinner replaces the label.
                        if (isInviting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // The label carries the count, so three chosen friends read "邀请 (3)".
                            // With nothing chosen it uses the muted colour to match the disabled
                            // state.
                            Text(
                                text = if (selectedFriends.isEmpty()) "邀请"
                                else "邀请 (${selectedFriends.size})",
                                color = if (selectedFriends.isNotEmpty())
                                    MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // 搜索框
            PPSearchBar(
                query = searchQuery,
                onQueryChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Dimensions.pagePaddingHorizontal)
                    .padding(vertical = Dimensions.spaceS),
                placeholder = "搜索好友",
            )

            // 已选好友提示
            if (selectedFriends.isNotEmpty()) {
                // This banner appears only while at least one friend is chosen. Its count includes
                // chosen friends that the search currently hides.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Dimensions.pagePaddingHorizontal),
                    shape = RoundedCornerShape(Dimensions.cornerS),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Row(
                        modifier = Modifier.padding(Dimensions.spaceS),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(Dimensions.spaceXS))
                        Text(
                            text = "已选择 ${selectedFriends.size} 人",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.weight(1f))
                        // Clearing replaces the selection with an empty set, which also hides this
                        // banner and disables the invite action.
                        TextButton(
                            onClick = { selectedFriends = emptySet() },
                            contentPadding = PaddingValues(horizontal = Dimensions.spaceS),
                        ) { Text("清空") }
                    }
                }
                Spacer(Modifier.height(Dimensions.spaceS))
            }

            // The wording depends on whether any query text was typed: "无搜索结果" when there is text,
            // "暂无好友" when there is none.
            if (filteredFriends.isEmpty()) {
                PPEmptyState(
                    title = if (searchQuery.isNotEmpty()) "无搜索结果" else "暂无好友",
                    icon = "👥",
                    subtitle = if (searchQuery.isNotEmpty()) "换个关键词试试" else "去添加一些好友吧",
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Rows are keyed by friend id, so row identity survives filtering and
                    // reordering. LazyColumn requires these keys to be unique within the list.
                    itemsIndexed(
                        items = filteredFriends,
                        key = { _, item -> item.id },
                    ) { index, friend ->
                        val isSelected = selectedFriends.contains(friend.id)
                        FriendSelectItem(
                            entity = friend,
                            selected = isSelected,
                            manager = friendViewModel.configManager,
                            onClick = {
                                selectedFriends = if (selectedFriends.contains(friend.id)) {
                                    // Toggles membership: with {3, 7} chosen, tapping friend 7
                                    // gives {3}, and tapping it again gives {3, 7}.
                                    selectedFriends - friend.id
                                } else {
                                    selectedFriends + friend.id
                                }
                            },
                        )
                        // Dividers go only between rows, so four rows get three dividers.
                        if (index < filteredFriends.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal),
                                thickness = Dimensions.borderThin,
                                color = MaterialTheme.colorScheme.outline,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 好友选择列表项
 */
@Composable
private fun FriendSelectItem(
    entity: FriendEntity,
    selected: Boolean,
    manager: ConfigManager,
    onClick: () -> Unit,
) {
    // The remark is used when it has non-whitespace text; otherwise the nickname is used. A remark
    // of "" therefore falls back to the nickname.
    val displayName = entity.remark?.takeIf { it.isNotBlank() } ?: entity.nickname
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = Dimensions.pagePaddingHorizontal,
                vertical = Dimensions.spaceS,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox and the whole row both call the same onClick, so either one toggles the
        // selection exactly once.
        Checkbox(
            checked = selected,
            onCheckedChange = { onClick() },
        )

        Spacer(Modifier.width(Dimensions.spaceS))

        // The avatar takes the same display name and the ConfigManager passed in from
        // FriendViewModel.
        PPAvatar(
            name = displayName,
            size = 44.dp,
            isOnline = entity.online,
            fileKey = entity.avatarStorageKey,
            configManager = manager,
        )

        Spacer(Modifier.width(Dimensions.spaceM))

        // The weight lets the name column take the remaining width after the checkbox and avatar.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = displayName,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // A second line with the nickname appears whenever a remark exists and differs from
            // it. For example, remark "老王" with nickname "Wang" shows "老王" above "昵称: Wang".
            if (entity.remark != null && entity.remark != entity.nickname) {
                Text(
                    text = "昵称: ${entity.nickname}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
