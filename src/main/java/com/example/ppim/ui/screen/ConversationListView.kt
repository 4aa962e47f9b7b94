/*
 * Renders the conversation tab: a search bar with a plus menu, above either a swipeable
 * conversation list or grouped search results. ConversationListView holds no data of its own.
 * Conversations, search results, loading flags and every action arrive as parameters and leave
 * through callbacks, and a non-blank query alone selects the search branch. In the normal branch,
 * each row is a SwipeableConversationItem, which wraps ConversationListItem with a left-swipe
 * panel for pinning and deleting. In the search branch, ConversationListItem shows name matches
 * and SearchMessageGroupItem shows message matches. Two effects keep the normal list's
 * LazyListState at the top, and further search pages are requested by an empty trailing item that
 * calls onLoadMore when it is composed.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.ConversationWithOnlineStatus
import com.example.ppim.ui.components.PPConfirmDialog
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPListItem
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.theme.Primary
import com.example.ppim.util.TimeUtils
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

/**
 * 会话列表视图
 */
@Composable
fun ConversationListView(
    conversations: List<ConversationWithOnlineStatus>,
    searchQuery: String = "",
    searchConversations: List<ConversationWithOnlineStatus> = emptyList(),
    searchMessages: List<com.example.ppim.data.remote.dto.SearchConversationGroup> = emptyList(),
    isSearchLoading: Boolean = false,
    hasMoreResults: Boolean = false,
    onLoadMore: () -> Unit = {},
    configManager: ConfigManager,
    onSearchQueryChange: (String) -> Unit = {},
    onConversationClick: (String, Int, String) -> Unit,
    onMessageClick: (String, Int, String, String, String) -> Unit = { _, _, _, _, _ -> },
    onMessageGroupClick: (String, Int, String) -> Unit = { _, _, _ -> },
    onPinToggle: (String, Boolean) -> Unit = { _, _ -> },
    onDeleteConversation: (String) -> Unit = {},
    onNavigateToAddFriend: () -> Unit = {},
    onNavigateToCreateGroup: () -> Unit = {},
    onNavigateToQrScanner: () -> Unit = {}
) {
    val context = LocalContext.current
    
    // + 号下拉菜单状态
    var showPlusMenu by remember { mutableStateOf(false) }
    
    // 列表状态
    val listState = rememberLazyListState()
    
    // 搜索模式
    val isSearchMode = searchQuery.isNotBlank()
    
    // 首次进入列表时：等会话数据加载完再滚动到第一项
    // conversations.isEmpty() 变化时触发（从空→有数据），等待 LazyColumn 完成 layout 后再 scroll
    LaunchedEffect(conversations.isEmpty(), isSearchMode) {
        // Keyed on emptiness, so adding or removing items in a filled list does not run it again.
        // Search mode is skipped because listState belongs only to the
        // normal list.
        if (isSearchMode || conversations.isEmpty()) return@LaunchedEffect
        // 等待 LazyColumn 完整 layout（totalItemsCount > 0）
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .first { it > 0 }
        // The scroll happens once per change from empty to filled, or when search mode ends with a
        // filled list. If the list empties or a search starts before layout reports any items, the
        // changed key cancels this coroutine, so the scroll is skipped.
        listState.scrollToItem(0)
    }
    
    // 对话列表重新排序后，如果用户在顶部，保持在顶部
    val firstConvId = conversations.firstOrNull()?.conversation?.id
    // Keyed on the id of the first conversation, this effect reruns only when a different
    // conversation takes the top slot, or when search mode toggles. Reordering rows below the top
    // does not restart it.
    LaunchedEffect(firstConvId, isSearchMode) {
        if (isSearchMode || firstConvId == null) return@LaunchedEffect
        // LazyListState follows the key of the first visible item, so when B moves above A the
        // state keeps showing A, now at index 1. Example: the user sees A at index 0 with offset
        // 0, and B becomes first. The state is now index 1, offset 0; since 1 <= 1 and 0 < 50 px,
        // the list jumps to 0 and shows B. A user scrolled to index 5, or 50 px or more into index
        // 1, stays where they are.
        if (listState.firstVisibleItemIndex <= 1 && listState.firstVisibleItemScrollOffset < 50) {
            listState.scrollToItem(0)
        }
    }
    
    // The header row stays on top. The area below switches between search results and the normal
    // list, and the empty-list Box uses weight(1f) to fill the remaining height.
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // 搜索栏 + + 按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceXS),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
        ) {
            // The query is hoisted: the bar only reports edits through onSearchQueryChange, and
            // this view sees the new text as searchQuery on the next recomposition.
            PPSearchBar(
                query = searchQuery,
                onQueryChange = onSearchQueryChange,
                modifier = Modifier.weight(1f),
                placeholder = "搜索消息和对话"
            )
            // + 按钮
            Box {
                // Tapping only sets showPlusMenu. The enclosing Box holds both the button and the
                // menu, so the DropdownMenu is anchored to the button.
                IconButton(
                    onClick = { showPlusMenu = true },
                    modifier = Modifier.size(40.dp)
                ) {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "更多",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // Expansion lives in showPlusMenu. Both an outside dismiss and choosing any item
                // set it back to false.
                DropdownMenu(
                    expanded = showPlusMenu,
                    onDismissRequest = { showPlusMenu = false },
                    offset = DpOffset(x = 0.dp, y = 0.dp)
                ) {
                    // Each menu item closes the menu before invoking its navigation callback, so
                    // the menu is not left expanded behind the next screen.
                    DropdownMenuItem(
                        leadingIcon = {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Default.PersonAdd,
                                contentDescription = null
                            )
                        },
                        text = { Text("添加联系人") },
                        onClick = {
                            showPlusMenu = false
                            onNavigateToAddFriend()
                        }
                    )
                    DropdownMenuItem(
                        leadingIcon = {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Default.GroupAdd,
                                contentDescription = null
                            )
                        },
                        text = { Text("创建账号群") },
                        onClick = {
                            showPlusMenu = false
                            onNavigateToCreateGroup()
                        }
                    )
                    DropdownMenuItem(
                        leadingIcon = {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Default.QrCodeScanner,
                                contentDescription = null
                            )
                        },
                        text = { Text("扫一扫") },
                        onClick = {
                            showPlusMenu = false
                            onNavigateToQrScanner()
                        }
                    )
                }
            }
        }
        
        // Search mode depends on the query alone. A blank query such as "  " shows the normal
        // list, even if searchConversations or searchMessages still hold earlier results.
        if (isSearchMode) {
            // ===== 搜索结果模式 =====
            val hasConvResults = searchConversations.isNotEmpty()
            val hasMsgResults = searchMessages.isNotEmpty()
            
            when {
                // The empty state needs all three conditions. While a search is loading and no
                // results exist yet, the LazyColumn below is shown holding only the spinner item.
                !hasConvResults && !hasMsgResults && !isSearchLoading -> {
                    // 无搜索结果
                    PPEmptyState(
                        title = "无搜索结果",
                        icon = "🔍",
                        subtitle = "未找到相关消息或对话"
                    )
                }
                else -> {
                    // No state is passed here, so the results list keeps its own scroll position
                    // and leaves listState of the normal list untouched.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // ===== 对话结果（名称匹配）=====
                        if (hasConvResults) {
                            // Section headers use fixed string keys. Every key in this LazyColumn
                            // must be unique, which is why the item keys carry conv_ and msg_
                            // prefixes.
                            item(key = "section_conversations") {
                                SearchSectionHeader("对话")
                            }
                            // A conversation can match both by name and by message content, and
                            // then it appears in both sections. For id 7 the keys are conv_7 here
                            // and msg_7 below, so they do not collide. Unlike the normal list,
                            // this call passes searchQuery as searchKeyword.
                            itemsIndexed(
                                searchConversations,
                                key = { _, item -> "conv_${item.conversation.id}" }
                            ) { _, convStatus ->
                                ConversationListItem(
                                    status = convStatus,
                                    manager = configManager,
                                    searchKeyword = searchQuery,
                                    onClick = {
                                        onConversationClick(
                                            convStatus.conversation.id.toString(),
                                            convStatus.conversation.type,
                                            convStatus.conversation.name
                                        )
                                    }
                                )
                            }
                        }
                        
                        // ===== 消息结果（内容匹配）— 按会话分组 =====
                        if (hasMsgResults) {
                            item(key = "section_messages") {
                                SearchSectionHeader("消息")
                            }
                            // Each entry is one conversation's group of matches, keyed by its
                            // conv_id. The click handler is built by SearchMessageClickAction from
                            // the group, both message callbacks and the query.
                            itemsIndexed(
                                searchMessages,
                                key = { _, item -> "msg_${item.conv_id}" }
                            ) { _, group ->
                                SearchMessageGroupItem(
                                    group = group,
                                    searchQuery = searchQuery,
                                    manager = configManager,
                                    // 点击后跳转到该会话，并关键词高亮
                                    onClick = SearchMessageClickAction(group, onMessageClick, searchQuery, onMessageGroupClick)
                                )
                            }
                        }
                        
                        // 加载更多指示器
                        if (isSearchLoading) {
                            // Loading and load-more are exclusive. While a page is loading only
                            // the spinner is appended, so the load-more trigger item is removed
                            // and cannot fire.
                            item(key = "search_loading") {
                                Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                    androidx.compose.material3.CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                }
                            }
                        } else if (hasMsgResults && hasMoreResults) {
                            // This trigger item draws nothing. LazyColumn composes it only once it
                            // comes near the viewport, so scrolling to the end of the results
                            // starts the next page.
                            item(key = "search_load_more") {
                                // The effect runs when the item enters composition. If the caller
                                // then sets isSearchLoading, the item is dropped. Once loading
                                // ends with hasMoreResults still true, a fresh item is composed
                                // when it is in view and asks for the next page.
                                LaunchedEffect(hasMoreResults) {
                                    if (hasMoreResults) {
                                        onLoadMore()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // ===== 普通列表模式 =====
            if (conversations.isEmpty()) {
                // 空状态
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
                    ) {
                        Text(
                            text = "暂无会话",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "开始一个新的对话吧",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            } else {
                // Only this list is bound to listState, which both scroll effects act on. In
                // search mode it is not attached, which is why both effects return early then.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // The key pairs the id with the pinned flag. Pinning turns key (7, false) into
                    // (7, true), so the row counts as a new item: its remembered offsetX and
                    // dialog flag start fresh, which also closes the swipe panel. showDivider is
                    // false only for the last row.
                    itemsIndexed(
                        items = conversations,
                        key = { _, item -> item.conversation.id to item.conversation.isPinned }
                    ) { index, convStatus ->
                        SwipeableConversationItem(
                            status = convStatus,
                            manager = configManager,
                            showDivider = index < conversations.lastIndex,
                            onClick = {
                                onConversationClick(
                                    convStatus.conversation.id.toString(),
                                    convStatus.conversation.type,
                                    convStatus.conversation.name
                                )
                            },
                            onPin = {
                                onPinToggle(convStatus.conversation.id.toString(), !convStatus.conversation.isPinned)
                            },
                            onDelete = {
                                onDeleteConversation(convStatus.conversation.id.toString())
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * 可滑动的会话项（带置顶和删除操作）
 */
@Composable
fun SwipeableConversationItem(
    status: ConversationWithOnlineStatus,
    manager: ConfigManager,
    showDivider: Boolean,
    onClick: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit
) {
    val conversation = status.conversation
    // Dialog visibility belongs to this row and is remembered under the row's list key, so it
    // resets whenever that key changes.
    var showDeleteDialog by remember { mutableStateOf(false) }
    
    // 左滑偏移量
    var offsetX by remember { mutableStateOf(0f) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    // The limit equals the width of the two 80 dp action buttons. It is converted to pixels
    // because drag amounts arrive in pixels; at density 2.0 it is 320 px.
    val maxSwipe = with(density) { 160.dp.toPx() } // 最大滑动距离
    
    // 动画偏移
    val animatedOffset by animateFloatAsState(
        targetValue = offsetX,
        label = "swipe"
    )
    
    // 删除确认弹窗
    if (showDeleteDialog) {
        // Names the conversation by its remark unless the remark is null or blank, the same rule
        // ConversationListItem uses for its title. Confirming closes the dialog and the swipe
        // panel before calling onDelete; dismissing leaves the panel open.
        PPConfirmDialog(
            title = "删除会话",
            message = "确定要删除与「${conversation.remark?.ifBlank { null } ?: conversation.name}」的会话吗？聊天记录不会被删除。",
            confirmText = "删除",
            isDestructive = true,
            onConfirm = {
                showDeleteDialog = false
                offsetX = 0f
                onDelete()
            },
            onDismiss = { showDeleteDialog = false }
        )
    }
    
    // 操作按钮容器
    Box(modifier = Modifier.fillMaxWidth()) {
        // 底部操作按钮（置顶、删除，固定宽度）
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .height(Dimensions.listItemHeight),
            horizontalArrangement = Arrangement.End
        ) {
            // 置顶按钮
            Surface(
                modifier = Modifier
                    .width(80.dp)
                    .fillMaxHeight(),
                color = if (conversation.isPinned) MaterialTheme.colorScheme.surfaceVariant else Primary,
                onClick = {
                    offsetX = 0f
                    onPin()
                }
            ) {
                // Colours and label follow isPinned: Primary with white content when unpinned,
                // surfaceVariant with onSurfaceVariant content when pinned. A tap closes the panel
                // before onPin runs.
                Box(contentAlignment = Alignment.Center) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.PushPin,
                            contentDescription = if (conversation.isPinned) "取消置顶" else "置顶",
                            tint = if (conversation.isPinned) MaterialTheme.colorScheme.onSurfaceVariant else Color.White
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = if (conversation.isPinned) "取消置顶" else "置顶",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (conversation.isPinned) MaterialTheme.colorScheme.onSurfaceVariant else Color.White
                        )
                    }
                }
            }
            
            // 删除按钮
            androidx.compose.material3.Surface(
                modifier = Modifier
                    .width(80.dp)
                    .fillMaxHeight(),
                color = com.example.ppim.ui.theme.Error,
                onClick = { showDeleteDialog = true }
            ) {
                // Tapping Delete only opens the confirmation dialog. No callback runs until the
                // dialog is confirmed.
                Box(contentAlignment = Alignment.Center) {
                    Text(text = "删除", style = MaterialTheme.typography.labelSmall, color = Color.White)
                }
            }
        }
        
        // 会话项内容（可滑动，左滑时显示操作区）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { androidx.compose.ui.unit.IntOffset(animatedOffset.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.surface)
                .pointerInput(Unit) {
                    // The content Box slides over the action row, and its opaque surface
                    // background hides the buttons at offset 0. Each drag step adds dragAmount and
                    // clamps the sum to [-maxSwipe, 0], so swiping right past closed does nothing.
                    // On release with maxSwipe 320 px, -170 snaps open to -320 and -150 snaps
                    // closed; a cancelled drag always closes. animatedOffset then animates toward
                    // the new target.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            // 松手后：判断展开还是收起
                            offsetX = if (offsetX < -maxSwipe / 2) {
                                -maxSwipe
                            } else {
                                0f
                            }
                        },
                        onDragCancel = {
                            offsetX = 0f
                        },
                        onHorizontalDrag = { _, dragAmount ->
                            offsetX = (offsetX + dragAmount).coerceIn(-maxSwipe, 0f)
                        }
                    )
                }
        ) {
            // The tap check reads the target offsetX, not animatedOffset. A tap made while the
            // panel is still animating closed therefore already counts as a normal click.
            ConversationListItem(
                status = status,
                manager = manager,
                onClick = {
                    // 已展开时点击只收起，未展开时才触发点击
                    if (offsetX == 0f) {
                        onClick()
                    } else {
                        offsetX = 0f
                    }
                }
            )
            // The divider sits inside the sliding Box, so it moves with the row. Its start inset
            // adds page padding, avatar size and a gap, so the line begins past the avatar area.
            if (showDivider) {
                HorizontalDivider(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(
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

// ===== 搜索结果 Composable =====

/**
 * 搜索结果分区标题
 */
@Composable
private fun SearchSectionHeader(title: String) {
    // Shared by both search sections; it is plain text with no click handling.
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * ===== 搜索消息分组项 =====
 *
 * 显示同一会话的多条消息匹配结果，以会话为单位分组。
 * 点击后跳转到该会话，并关键词高亮。
 */
@Composable
fun SearchMessageGroupItem(
    group: com.example.ppim.data.remote.dto.SearchConversationGroup,
    searchQuery: String,
    manager: ConfigManager,
    onClick: () -> Unit
) {
    // The formatted text is cached per created_at value and is recomputed only when that timestamp
    // changes.
    val timeText = remember(group.latest_message.created_at) {
        formatConversationTime(group.latest_message.created_at)
    }
    
    // Adds a sender prefix when sender_name is non-null. Sender "Li" with content "hi" gives "Li:
    // hi", a null content_text gives "Li: ", and a null sender gives the content alone.
    val subtitle = remember(searchQuery, group.latest_message.content_text, group.latest_message.sender_name) {
        val sender = if (group.latest_message.sender_name != null) "${group.latest_message.sender_name}: " else ""
        "$sender${group.latest_message.content_text ?: ""}"
    }
    
    // 徽标文字：只在 match_count > 1 时显示数量
    val badgeText = if (group.match_count > 1) {
        "${group.match_count}条相关消息"
    } else null
    
    // When match_count is above 1, the badge replaces the time in the tertiary slot: 3 matches
    // show "3条相关消息", while 1 match shows the formatted time. The title uses remark whenever it is
    // non-null, but the avatar name always uses group.name.
    PPListItem(
        title = group.remark ?: group.name,
        subtitle = subtitle,
        searchKeyword = searchQuery,
        leadingAvatarAssetKey = group.avatar_storage_key,
        manager = manager,
        leadingAvatarName = group.name,
        tertiaryText = badgeText ?: timeText,
        showDivider = true,
        onClick = onClick
    )
}

/**
 * 会话列表项
 */
@Composable
fun ConversationListItem(
    status: ConversationWithOnlineStatus,
    manager: ConfigManager,
    searchKeyword: String? = null,
    onClick: () -> Unit
) {
    val conversation = status.conversation
    
    // The time text is cached per lastMsgTime, as in SearchMessageGroupItem.
    val timeText = remember(conversation.lastMsgTime) {
        formatConversationTime(conversation.lastMsgTime)
    }
    
    // 构建预览文本，群聊时拼接发送者名字
    val previewText = remember(
        conversation.lastMsgPreview,
        conversation.lastMsgSenderId,
        conversation.lastMsgSenderName,
        conversation.lastMsgType,
        conversation.type
    ) {
        // The preview is recomputed only when one of the five listed fields changes. A null
        // preview is treated as empty, and the first branch then returns "".
        val rawPreview = conversation.lastMsgPreview ?: ""
        // Branches are tried in order and the first match wins. Example: for type 1 with preview
        // "hello", a sender id that differs from ownerId and sender name "Wang", the result is
        // "Wang: hello". The same message with lastMsgType 100 stays "hello", and a type 0
        // conversation always gets the raw preview.
        when {
            rawPreview.isEmpty() -> ""
            // 自定义消息类型（type >= 100）不拼接发送者
            conversation.lastMsgType != null && conversation.lastMsgType >= 100 -> rawPreview
            // This branch is checked before the sender-name branch. A message whose sender id
            // equals ownerId therefore gets the fixed "我: " prefix even when a sender name is also
            // stored.
            conversation.type == 1 && conversation.lastMsgSenderId == conversation.ownerId -> "我: $rawPreview"
            conversation.type == 1 && !conversation.lastMsgSenderName.isNullOrEmpty() -> "${conversation.lastMsgSenderName}: $rawPreview"
            else -> rawPreview
        }
    }
    
    // 备注名优先，无备注用原始名
    val displayName = conversation.remark?.ifBlank { null } ?: conversation.name
    
    // displayName is used for both the title and the avatar name. The online flag is passed only
    // for type 0 conversations and is null for all other types. Unread count and the pin, mute and
    // mention flags come straight from the stored conversation.
    PPListItem(
        title = displayName,
        subtitle = previewText,
        leadingAvatarAssetKey = conversation.avatarStorageKey,
        manager = manager,
        leadingAvatarName = displayName,
        isOnline = if (conversation.type == 0) status.isOnline else null,
        tertiaryText = timeText,
        unreadCount = conversation.unreadCount,
        isPinned = conversation.isPinned,
        isMuted = conversation.isMuted,
        hasMentionMe = conversation.hasMentionMe,
        showDivider = true,
        // 群聊：右侧显示群图标
        groupBadge = if (conversation.type == 2) {
            {
            }
        } else null,
        onClick = onClick
    )
}

/**
 * 格式化会话时间（使用 TimeUtils）
 */
private fun formatConversationTime(timestamp: Long): String {
    // Both list item types format their times through this single call.
    return TimeUtils.formatConversationTime(timestamp)
}

// ===== Preview =====

@Preview(showBackground = true)
@Composable
private fun ConversationListViewPreview() {
    PPIMTheme {
    }
}

@Preview(showBackground = true)
@Composable
private fun ConversationListViewEmptyPreview() {
    PPIMTheme {
    }
}
