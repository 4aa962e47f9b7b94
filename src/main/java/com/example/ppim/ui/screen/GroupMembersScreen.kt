/*
 * Shows a group's member list with search, paged loading and per-member admin actions, all driven
 * by GroupViewModel state. GroupMembersScreen collects group info, members, a loading flag and a
 * has-more flag from the view model. It loads them when opened, reloads on each search change and
 * asks for the next page as the list nears its end. MemberListItem draws each row, uses the
 * viewer's role and the member's role to decide whether to show a management menu, and reports
 * choices through callbacks. The screen turns those callbacks into view-model calls with toast
 * feedback. Owner transfer first goes through a confirmation dialog held in screen state.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel

import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.GroupMemberDto
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPLoadingState
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 群员列表页 —— 独立页面，展示群内全体成员。
 */
@Composable
fun GroupMembersScreen(
    groupId: String,
    onBack: () -> Unit = {},
    onNavigateToProfile: (ProfileNavigationRequest) -> Unit = {},
    viewModel: GroupViewModel = hiltViewModel()
) {
    // Each collected value is a delegated State read. The lambdas below, including the scroll
    // collector, therefore see the latest value when they run, not the value captured at first
    // composition.
    val groupInfo by viewModel.groupInfo.collectAsState()
    val members by viewModel.members.collectAsState()
    val membersLoading by viewModel.membersLoading.collectAsState()
    val membersHasMore by viewModel.membersHasMore.collectAsState()

    val removeSuccess = stringResource(R.string.toast_member_removed)
    val muteSuccess = stringResource(R.string.toast_muted)
    val unmuteSuccess = stringResource(R.string.toast_unmuted)
    val setAdminSuccess = stringResource(R.string.toast_set_admin)
    val unsetAdminSuccess = stringResource(R.string.toast_unset_admin)

    // Text of the search box; every change restarts the search effect below.
    var searchQuery by remember { mutableStateOf("") }
    // The transfer dialog shows only while this flag is true and transferTarget is non-null; every
    // close path resets both together.
    var showTransferConfirm by remember { mutableStateOf(false) }
    var transferTarget by remember { mutableStateOf<GroupMemberDto?>(null) }

    val listState = rememberLazyListState()
    // The viewer's role in this group. It is 0 while group info is not yet loaded, which hides
    // every management menu until the info arrives.
    val myRole = groupInfo?.my_role ?: 0

    // Runs once per groupId, and group info is fetched only when the view model does not already
    // hold it. groupId must parse as an Int, or toInt() throws NumberFormatException here and in
    // every callback below.
    LaunchedEffect(groupId) {
        if (groupInfo == null) {
            viewModel.loadGroupInfo(groupId.toInt())
        }
        viewModel.loadMembers(groupId.toInt())
    }

    // Restarts on every change of the query, including the first composition. An empty query loads
    // the unfiltered first page; any other text loads the first page filtered by that keyword.
    LaunchedEffect(searchQuery) {
        if (searchQuery.isNotEmpty()) {
            viewModel.loadMembers(groupId.toInt(), keyword = searchQuery)
        } else {
            viewModel.loadMembers(groupId.toInt())
        }
    }

    // 滚动到接近底部时加载下一页
    LaunchedEffect(listState) {
        // Emits the index of the last visible row whenever it changes. With 20 members loaded,
        // index 18 or 19 triggers the next page because 18 >= 20 - 2. That happens only if more
        // pages exist and no load is running. The current query is passed on so paging stays
        // within the same search.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last ->
                if (last != null && last >= members.size - 2 && membersHasMore && !membersLoading) {
                    viewModel.loadMembers(
                        groupId.toInt(),
                        loadMore = true,
                        keyword = if (searchQuery.isNotEmpty()) searchQuery else null
                    )
                }
            }
    }

    // The title count prefers the server's member_count. It falls back to the number of loaded
    // rows, which may be only the first page.
    Scaffold(
        topBar = {
            PPTopBar(
                title = "群成员 (${groupInfo?.member_count ?: members.size})",
                showBack = true,
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = Dimensions.pagePaddingHorizontal,
                        vertical = Dimensions.spaceS
                    )
            )

            // The empty state appears only when nothing is loaded and no load is running. An empty
            // list that is still loading shows the list with just its spinner row.
            if (members.isEmpty() && !membersLoading) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Outlined.People,
                        contentDescription = "无成员",
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.height(Dimensions.spaceM))
                    Text(
                        "暂无群员",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = Dimensions.spaceM)
                ) {
                    // Rows are keyed by member id, so ids must be unique within members because
                    // LazyColumn rejects duplicate keys. Kick, mute and role actions toast the
                    // success message only when the view model passes a non-null one, while errors
                    // always toast. Transfer only stores the member and opens the dialog.
                    items(
                        items = members,
                        key = { it.id }
                    ) { member ->
                        MemberListItem(
                            dto = member,
                            myRole = myRole,
                            configManager = viewModel.configManager,
                            onClick = {
                                onNavigateToProfile(
                                    ProfileNavigationRequest.create(
                                        ownerAccountId = viewModel.myUserId,
                                        userId = member.id,
                                        origin = ProfileOrigin.GROUP_MEMBER,
                                        groupId = groupId.toInt()
                                    )
                                )
                            },
                            onKick = {
                                viewModel.kickMember(
                                    groupId = groupId.toInt(),
                                    userId = member.id,
                                    onSuccess = { msg ->
                                        msg?.let { PPToastManager.showSuccess(it) }
                                    },
                                    onError = { msg ->
                                        PPToastManager.showError(msg)
                                    }
                                )
                            },
                            onMute = { mute ->
                                viewModel.setMemberMute(
                                    groupId = groupId.toInt(),
                                    userId = member.id,
                                    mute = mute,
                                    onSuccess = { msg ->
                                        msg?.let { PPToastManager.showSuccess(it) }
                                    },
                                    onError = { msg ->
                                        PPToastManager.showError(msg)
                                    }
                                )
                            },
                            onSetAdmin = { setAdmin ->
                                viewModel.setMemberRole(
                                    groupId = groupId.toInt(),
                                    userId = member.id,
                                    role = if (setAdmin) 1 else 0,
                                    onSuccess = { msg ->
                                        msg?.let { PPToastManager.showSuccess(it) }
                                    },
                                    onError = { msg ->
                                        PPToastManager.showError(msg)
                                    }
                                )
                            },
                            onTransferOwner = {
                                transferTarget = member
                                showTransferConfirm = true
                            }
                        )
                    }

                    // Spinner row appended after the members while any load runs, so it also
                    // appears below existing rows during paging.
                    if (membersLoading) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(Dimensions.spaceM),
                                contentAlignment = Alignment.Center
                            ) {
                                PPLoadingState()
                            }
                        }
                    }
                }
            }
        }
    }

    // target is read once to build the name. The confirm button reads transferTarget again, and it
    // stays set until a callback or a dismiss clears it.
    if (showTransferConfirm && transferTarget != null) {
        val target = transferTarget!!
        // Same name fallback as MemberListItem: the first non-blank of card name, nickname and
        // username, else a fixed label.
        val targetName = target.card_name?.takeIf { it.isNotBlank() }
            ?: target.nickname?.takeIf { it.isNotBlank() }
            ?: target.username?.takeIf { it.isNotBlank() }
            ?: "群成员"
        // Both success and error close the dialog and clear the target, so a failed transfer must
        // be started again from the row menu.
        AlertDialog(
            onDismissRequest = {
                showTransferConfirm = false
                transferTarget = null
            },
            title = { Text("转让群主") },
            text = { Text("确定将群主转让给「$targetName」吗？转让后您将变为普通成员。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.transferOwner(
                            groupId = groupId.toInt(),
                            newOwnerId = transferTarget!!.id,
                            onSuccess = { msg ->
                                msg?.let { PPToastManager.showSuccess(it) }
                                showTransferConfirm = false
                                transferTarget = null
                            },
                            onError = { msg ->
                                PPToastManager.showError(msg)
                                showTransferConfirm = false
                                transferTarget = null
                            }
                        )
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showTransferConfirm = false
                    transferTarget = null
                }) {
                    Text("取消")
                }
            }
        )
    }
}

/**
 * Draws one member row: avatar, display name, role badge, mute icon, an optional nickname line
 * and, when allowed, an action menu. It keeps only its own menu-open flag and hands every action
 * to the caller's callbacks, so it changes no data itself.
 */
@Composable
fun MemberListItem(
    dto: GroupMemberDto,
    myRole: Int,
    configManager: ConfigManager,
    onClick: () -> Unit,
    onKick: () -> Unit,
    onMute: (Boolean) -> Unit,
    onSetAdmin: (Boolean) -> Unit,
    onTransferOwner: () -> Unit
) {
    // Only roles 2 and 1 get a badge; any other value yields null and no badge is drawn.
    val roleName = when (dto.role) {
        2 -> "群主"
        1 -> "管理员"
        else -> null
    }
    // Blank strings count as missing. For example, card_name "  " with nickname "Ann" gives "Ann".
    // If all three are null or blank, the fixed label is used.
    val displayName = dto.card_name?.takeIf { it.isNotBlank() }
        ?: dto.nickname?.takeIf { it.isNotBlank() }
        ?: dto.username?.takeIf { it.isNotBlank() }
        ?: "群成员"
    // Kept apart from displayName so the nickname line below can tell whether the shown name came
    // from the card name.
    val cardNameRaw = dto.card_name?.takeIf { it.isNotBlank() }
    // A viewer can manage only members of strictly lower role. Viewer role 1 manages role 0,
    // viewer role 2 manages roles 0 and 1, and viewer role 0 manages no one. Equal roles fail the
    // check, so the owner's own row and an admin viewing another admin get no menu.
    val canManage = myRole >= 1 && dto.role < myRole
    var showMenu by remember { mutableStateOf(false) }

    // The whole row is clickable and calls onClick, which the screen uses to open the member's
    // profile.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(
                horizontal = Dimensions.pagePaddingHorizontal,
                vertical = Dimensions.spaceS
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Uses the same resolved display name as the text, and passes the online flag and storage
        // key straight through.
        PPAvatar(
            name = displayName,
            size = 48.dp,
            isOnline = dto.online,
            fileKey = dto.avatar_storage_key,
            configManager = configManager
        )
        Spacer(Modifier.width(Dimensions.spaceM))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )

                if (roleName != null) {
                    Spacer(Modifier.width(Dimensions.spaceXS))
                    // Badge colour follows the role: primary for 2 and tertiary for 1. The else
                    // branch is not reached, because roleName is null for every other role.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = when (dto.role) {
                            2 -> MaterialTheme.colorScheme.primary
                            1 -> MaterialTheme.colorScheme.tertiary
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                    ) {
                        Text(
                            text = roleName,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }

                // A null is_muted is treated as not muted, both here and in the menu below.
                if (dto.is_muted == true) {
                    Spacer(Modifier.width(Dimensions.spaceXS))
                    Icon(
                        Icons.AutoMirrored.Outlined.VolumeOff,
                        contentDescription = "已禁言",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            }

            val nicknameRaw = dto.nickname?.takeIf { it.isNotBlank() }
            // The nickname line appears only when card name and nickname are both non-blank and
            // differ. For example, card "Boss" with nickname "Ann" shows it, while card "Ann" with
            // nickname "Ann" does not.
            if (cardNameRaw != null && nicknameRaw != null && cardNameRaw != nicknameRaw) {
                Text(
                    text = "昵称: $nicknameRaw",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The menu is built only for rows that pass canManage. showMenu is remembered per row, and
        // because rows are keyed by id it stays with the same member across list updates.
        if (canManage) {
            Box {
                IconButton(onClick = { showMenu = true }) {
                    Icon(Icons.Outlined.MoreVert, contentDescription = "更多操作")
                }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    // Toggles the current state: a muted member gets false, which unmutes them.
                    // Anyone else, including a null is_muted, gets true.
                    DropdownMenuItem(
                        text = {
                            Text(if (dto.is_muted == true) "解除禁言" else "禁言")
                        },
                        onClick = {
                            showMenu = false
                            onMute(!(dto.is_muted == true))
                        },
                        leadingIcon = {
                            Icon(
                                if (dto.is_muted == true) Icons.AutoMirrored.Outlined.VolumeUp
                                else Icons.AutoMirrored.Outlined.VolumeOff,
                                contentDescription = null
                            )
                        }
                    )
                    // The admin and transfer items are owner-only. Set-admin sends true for any
                    // role other than 1, which the screen maps to role 1, and false for an admin,
                    // which it maps to role 0.
                    if (myRole == 2) {
                        DropdownMenuItem(
                            text = {
                                Text(if (dto.role == 1) "取消管理员" else "设为管理员")
                            },
                            onClick = {
                                showMenu = false
                                onSetAdmin(dto.role != 1)
                            },
                            leadingIcon = {
                                Icon(Icons.Outlined.AdminPanelSettings, contentDescription = null)
                            }
                        )
                        // Does not act directly: the screen stores this member and opens its
                        // confirmation dialog.
                        DropdownMenuItem(
                            text = { Text("转让群主") },
                            onClick = {
                                showMenu = false
                                onTransferOwner()
                            },
                            leadingIcon = {
                                Icon(Icons.Outlined.SwapHoriz, contentDescription = null)
                            }
                        )
                    }
                    // Kick is offered to every viewer who passes canManage. It calls onKick at
                    // once, with no confirmation step.
                    DropdownMenuItem(
                        text = { Text("踢出群聊", color = MaterialTheme.colorScheme.error) },
                        onClick = {
                            showMenu = false
                            onKick()
                        },
                        leadingIcon = {
                            Icon(
                                Icons.AutoMirrored.Outlined.ExitToApp,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    )
                }
            }
        }
    }
}
