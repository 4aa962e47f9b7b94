/*
 * Shows a screen for picking conversations to forward messages to, one message at a time.
 * Conversations are collected from the main view model and narrowed by a local search query. Taps
 * on rows toggle conversation IDs in a remembered selection list, which drives the chips, the
 * bottom button and the confirmation dialog. Confirming hands the message IDs and a copy of the
 * selected IDs to the chat view model, then calls onConfirm. ForwardConversationItem draws each
 * row: checkbox, avatar, name and divider.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.ui.components.GroupAvatar
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.components.PrivateAvatar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.ChatViewModel
import com.example.ppim.ui.viewmodel.MainViewModel

private const val MAX_TARGET_CONVERSATIONS = 10

/**
 * 转发消息页面 - 三栏式布局
 * 
 * 页面结构：
 * 1. 顶部标题栏 - 标题显示消息数量
 * 2. 搜索框 - 会话名称搜索
 * 3. 会话列表 - 所有会话
 * 4. 底部操作栏
 * 
 * @param messageIds 要转发的消息 ID 列表
 * @param onBack 返回回调
 * @param onConfirm 确认转发后回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardMessageScreen(
    messageIds: List<String>,
    onBack: () -> Unit = {},
    onConfirm: () -> Unit = {},
    mainViewModel: MainViewModel = hiltViewModel(),
    chatViewModel: ChatViewModel = hiltViewModel()
) {
    // ========== 状态 ==========
    
    /** 搜索关键词 */
    var searchQuery by remember { mutableStateOf("") }
    
    /** 过滤后的会话列表 */
    val filteredConversations by mainViewModel.filteredConversations.collectAsState()
    
    /** 选中的目标会话 ID 列表（支持多选） */
    val selectedConversationIds = remember { mutableStateListOf<Int>() }
    
    /** 确认对话框状态 */
    var showConfirmDialog by remember { mutableStateOf(false) }
    
    // ========== 会话过滤 ==========

    val filteredList = remember(filteredConversations, searchQuery) {
        // A blank or whitespace-only query returns the collected list itself. Any other query
        // keeps a conversation if its display name or its raw name contains the query, ignoring
        // case.
        if (searchQuery.isBlank()) {
            filteredConversations
        } else {
            filteredConversations.filter { conversationStatus ->
                val displayName = conversationStatus.conversation.remark.takeIf { !it.isNullOrBlank() } 
                    ?: conversationStatus.conversation.name
                // Both names are checked because a remark hides the raw name. A conversation with
                // remark "Boss" and name "Alice" matches both "boss" and "ali".
                displayName.contains(searchQuery, ignoreCase = true) ||
                conversationStatus.conversation.name.contains(searchQuery, ignoreCase = true)
            }
        }
    }
    
    // 获取选中的会话信息
    val selectedConversations = remember(filteredConversations, selectedConversationIds.toList()) {
        // This is keyed on a toList() snapshot, so it recomputes whenever an ID is added or
        // removed. It filters the full collected list, not filteredList, so selections hidden by
        // the current search still show in the chips and dialog. Results follow list order, not
        // the order of selection.
        filteredConversations.filter { it.conversation.id in selectedConversationIds }
    }
    
    // ========== 页面布局 ==========
    
    Scaffold(
        topBar = {
            // ===== 顶部标题栏 =====
            TopAppBar(
                title = {
                    Column {
                        // The title is fixed text; the subtitle under it shows how many message
                        // IDs were passed in, and an empty list shows 0.
                        Text(
                            text = "逐条转发",
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = "共${messageIds.size}个消息",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Closing only calls onBack; the remembered search and selection state is
                        // not cleared here.
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = "取消",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        bottomBar = {
            // ===== 底部操作栏 =====
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = Dimensions.elevationSmall
            ) {
                // Text inside the button gets the ambient style with lineHeightStyle cleared.
                // Every other property is kept by the merge.
                CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.merge(TextStyle(lineHeightStyle = null))) {
                    // The button is disabled with no selection, and the click handler checks
                    // again. Either way, the dialog opens only when at least one conversation is
                    // selected.
                    Button(
                        onClick = {
                            if (selectedConversationIds.isNotEmpty()) {
                                showConfirmDialog = true
                            }
                        },
                        enabled = selectedConversationIds.size > 0,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(all = Dimensions.pagePaddingHorizontal)
                            .heightIn(min = Dimensions.buttonHeightDefault)
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.Forward,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                        Spacer(modifier = Modifier.width(Dimensions.spaceS))
                        // The count reads the state list directly, so it updates on every toggle,
                        // including selections hidden by the search.
                        Text("逐条转发 (已选${selectedConversationIds.size}个会话)")
                    }
                }
            }

            // ===== 确认转发对话框 =====
            if (showConfirmDialog) {
                // The dialog is declared in the bottom bar slot but opens in its own window while
                // showConfirmDialog is true. Confirming passes messageIds and a toList() copy of
                // the selected IDs to forwardMessages, closes the dialog, then calls onConfirm, in
                // that order.
                AlertDialog(
                    onDismissRequest = { showConfirmDialog = false },
                    title = {
                        Text("逐条转发")
                    },
                    text = {
                        Column {
                            // The conversation count comes from selectedConversations. It counts
                            // only selected IDs that are still in the collected list, which is the
                            // list the names below are drawn from.
                            Text("你将转发 ${messageIds.size} 条消息到以下 ${selectedConversations.size} 个会话，每个消息将独立发送而非合并逐条转发：")
                            Spacer(modifier = Modifier.height(Dimensions.spaceS))
                            // 显示目标会话名称
                            selectedConversations.forEach { conversation ->
                                val name = conversation.conversation.remark.takeIf { !it.isNullOrBlank() } 
                                    ?: conversation.conversation.name
                                // Each target is shown by its remark, falling back to its name
                                // when the remark is null or blank, the same rule the search uses.
                                Text(
                                    text = "• $name",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                            Spacer(modifier = Modifier.height(Dimensions.spaceS))
                            Text(
                                text = "确定要转发吗？",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            chatViewModel.forwardMessages(messageIds, selectedConversationIds.toList())
                            showConfirmDialog = false
                            onConfirm()
                        }) {
                            Text("确定")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showConfirmDialog = false }) {
                            // Cancelling only hides the dialog; the selection is kept, so the user
                            // can adjust it and confirm again.
                            Text("取消")
                        }
                    }
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // ===== 搜索框 =====
            PPSearchBar(
                query = searchQuery,
                onQueryChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = Dimensions.pagePaddingHorizontal,
                        vertical = Dimensions.spaceS
                    ),
                placeholder = "搜索会话"
            )
            
            // ===== 已选会话标签（选中后显示）=====
            AnimatedVisibility(
                visible = selectedConversationIds.isNotEmpty()
            ) {
                // The chips receive both the live ID list and the resolved conversation entries.
                // They are shown only while at least one ID is selected.
                SelectedConversationChips(
                    selectedConvIds = selectedConversationIds,
                    selectedConversations = selectedConversations
                )
            }
            
            // ===== 最近会话区域标题 =====
            Text(
                text = "最近会话",
                modifier = Modifier.padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceS
                ),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            
            // ===== 会话列表 =====
            if (filteredList.isEmpty()) {
                // 空状态
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(Dimensions.spaceXL),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.SearchOff,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                        )
                        Spacer(modifier = Modifier.height(Dimensions.spaceM))
                        // The same empty state serves two cases: the text says there are no
                        // conversations when the query is blank, and no results when a search
                        // filtered everything out.
                        Text(
                            text = if (searchQuery.isBlank()) "暂无会话" else "无搜索结果",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Rows are keyed by conversation ID so they keep their identity as the search
                    // narrows the list. Lazy lists require these keys to be unique within the
                    // list.
                    items(
                        items = filteredList,
                        key = { it.conversation.id }
                    ) { conversationWithStatus ->
                        val conversation = conversationWithStatus.conversation
                        // Membership is a linear scan of the selection list on each recomposition
                        // of the row.
                        val isSelected = conversation.id in selectedConversationIds
                        // Hidden conversations are dropped before they are stored (ChatRepository's
                        // snapshot filter), so no row here is hidden.
                        val isHidden = false
                        // 可选性：仅检查是否被隐藏，不检查名额
                        // 未选中时隐藏会话禁用，已选中时允许取消
                        val isSelectable = !isHidden || isSelected
                        
                        // Every row is currently enabled, because isHidden is false and
                        // isSelectable is therefore always true.
                        ForwardConversationItem(
                            conversationWithStatus = conversationWithStatus,
                            configManager = mainViewModel.configManager,
                            isSelected = isSelected,
                            isEnabled = isSelectable,
                            onClick = {
                                if (isSelectable) {
                                    // The click re-checks membership at click time rather than
                                    // using the captured isSelected, so it toggles against the
                                    // current list. No limit on the number of selections is
                                    // applied here.
                                    if (conversation.id in selectedConversationIds) {
                                        selectedConversationIds.remove(conversation.id)
                                    } else {
                                        selectedConversationIds.add(conversation.id)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * 转发会话列表项
 */
@Composable
fun ForwardConversationItem(
    conversationWithStatus: ConversationWithOnlineStatus,
    configManager: ConfigManager,
    isSelected: Boolean,
    isEnabled: Boolean = true,
    onClick: () -> Unit
) {
    // Renders one selectable row. Clicks go through the whole surface, not the checkbox.
    val conversation = conversationWithStatus.conversation
    
    // A disabled row ignores taps and gets a half-transparent background. The divider is drawn
    // outside this surface, so it is neither clickable nor tinted.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = isEnabled, onClick = { onClick() }),
        color = when {
            // Selection is tested first, so a row that is both selected and disabled still shows
            // the selected tint.
            isSelected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.15f)
            !isEnabled -> MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)
            else -> MaterialTheme.colorScheme.surface
        }
    ) {
        // Type 0 is drawn as a private conversation. Every other type value takes the group branch
        // below.
        val isPrivate = conversation.type == 0
        
        // 获取显示名称
        val displayName = conversation.remark.takeIf { !it.isNullOrBlank() } 
            ?: conversation.name
        
        // 获取用户 ID
        val userId = if (conversation.type == 0) {
            // The peer of a private conversation; 0 when it is not known.
            conversation.peerId ?: 0
        } else {
            // Non-private conversations never have a user ID here. This 0 is what GroupAvatar
            // receives for types other than 1.
            0
        }
        
        // The checkbox has no onCheckedChange, so it does not take clicks itself and only mirrors
        // isSelected. Taps anywhere in the row reach the surface's clickable.
        Row(
            modifier = Modifier
                .padding(
                    horizontal = Dimensions.pagePaddingHorizontal,
                    vertical = Dimensions.spaceM
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 选择框（点击由整行处理）
            Checkbox(
                checked = isSelected,
                onCheckedChange = null,
                enabled = isEnabled,
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.primary,
                    uncheckedColor = MaterialTheme.colorScheme.outline,
                    disabledCheckedColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f),
                    disabledUncheckedColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                )
            )
            
            Spacer(modifier = Modifier.width(Dimensions.spaceM))
            
            // 会话头像
            if (isPrivate) {
                // The avatar label prefers the friend name from the status record, then the
                // remark-or-name display name.
                PrivateAvatar(
                    userId = userId,
                    userName = conversationWithStatus.friendName ?: displayName,
                    avatarUrl = conversationWithStatus.friendAvatarUrl,
                    size = Dimensions.avatarL
                )
            } else {
                // Type 1 uses the conversation ID as the group ID. Any other non-private type
                // passes userId, which is 0 in that branch; for example, type 2 gets groupId 0.
                GroupAvatar(
                    groupId = if (conversation.type == 1) conversation.id else userId,
                    groupName = conversationWithStatus.groupName ?: displayName,
                    avatarUrl = conversationWithStatus.groupAvatarUrl,
                    size = Dimensions.avatarL
                )
            }
            
            Spacer(modifier = Modifier.width(Dimensions.spaceM))
            
            // 会话名称
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // 会话类型标识
                if (!isPrivate) {
                    // The group label appears above the name for every non-private type, not only
                    // type 1.
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Group,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(modifier = Modifier.width(2.dp))
                        Text(
                            text = "群聊",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1
                        )
                    }
                }
                
                // Long names are cut to a single line with an ellipsis, and the column's weight
                // keeps them from pushing past the row's end.
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
    
    // The start inset adds the page padding, a fixed 24dp, two spaceM gaps and the avatar size.
    // These are the row's leading padding, spacers and avatar widths plus the fixed amount, so the
    // line starts under the name column, not at the screen edge.
    HorizontalDivider(
        modifier = Modifier.padding(
            start = Dimensions.pagePaddingHorizontal + 24.dp + Dimensions.spaceM + Dimensions.avatarL + Dimensions.spaceM
        ),
        thickness = Dimensions.borderThin,
        color = MaterialTheme.colorScheme.outline
    )
}
