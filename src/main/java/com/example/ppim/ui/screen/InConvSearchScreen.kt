/*
 * Shows a search screen for messages inside one conversation, with two modes chosen by whether the
 * incoming keyword is blank. In blank mode the app bar shows the conversation name and the body
 * offers image, video and file filter chips. Otherwise the app bar holds an editable search field.
 * All list data comes from the view model's state flows. The screen calls initialize on entry,
 * search or filterByType on user action, and loadMore when scrolling near the bottom. Each result
 * is rendered by InConvSearchMessageItem, which builds its preview text with extractContentText
 * and hands it to PPListItem.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.remote.dto.MessageDto
import com.example.ppim.ui.components.PPListItem
import com.example.ppim.ui.viewmodel.InConvSearchViewModel
import com.example.ppim.util.MessageContentHelper
import com.example.ppim.util.TimeUtils
import kotlinx.coroutines.flow.collectLatest

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InConvSearchScreen(
    initialKeyword: String,
    onBack: () -> Unit,
    onMessageClick: (messageId: String, keyword: String) -> Unit,
    viewModel: InConvSearchViewModel = hiltViewModel()
) {
    // Each collectAsState turns a view model flow into Compose state, so any new emission
    // recomposes the screen.
    val messages by viewModel.messages.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val currentKeyword by viewModel.currentKeyword.collectAsState()
    val activeFilter by viewModel.activeFilter.collectAsState()
    val conversationName by viewModel.conversationName.collectAsState()
    val listState = rememberLazyListState()

    // Runs on first composition and again only if the view model instance or the initial keyword
    // changes.
    LaunchedEffect(viewModel, initialKeyword) {
        viewModel.initialize(initialKeyword)
    }

    // The mode is fixed by the initial keyword, not by what the user types. A non-blank entry
    // never returns to the chip layout, and blank mode never shows the input field.
    val showMediaIdle = initialKeyword.isBlank()
    // remember has no key here, so the field keeps its first value even if initialKeyword later
    // changes while this composable stays in the tree.
    var searchText by remember { mutableStateOf(initialKeyword) }

    // 加载更多：检测滚动到接近底部时触发
    LaunchedEffect(listState) {
        // The check is true when the last visible item is within the final three. With 20 items, a
        // last visible index of 17 gives 18 > 17, which is true, while index 16 gives 17 > 17,
        // which is false. With an empty list it is 1 > -3, which is true. snapshotFlow emits only
        // when the Boolean changes, so loadMore is requested on entering the near-end zone.
        // isLoading and hasMore are read at that moment.
        snapshotFlow {
            val totalItems = listState.layoutInfo.totalItemsCount
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisible + 1 > totalItems - 3
        }.collectLatest { isNearEnd ->
            if (isNearEnd && !isLoading && hasMore) {
                viewModel.loadMore()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    if (showMediaIdle) {
                        Text(
                            conversationName ?: "查找记录",
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                        )
                    } else {
                        ConversationSearchInput(
                            value = searchText,
                            onValueChange = { searchText = it },
                            onSearch = { viewModel.search(searchText) }
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        }
    ) { padding ->
        when {
            // The branches are tested in order. Chips appear only in blank mode before any filter
            // is chosen; once filterByType sets a filter, rendering falls through to the result
            // branches.
            showMediaIdle && activeFilter == null -> {
                // Initial state: media type filter chips
                Row(
                    modifier = Modifier
                        .padding(padding)
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // activeFilter is always null inside this branch, so the chips render
                    // unselected. Tapping one passes its type string to the view model.
                    MediaFilterChip("图片", "image", activeFilter) { type -> viewModel.filterByType(type) }
                    MediaFilterChip("视频", "video", activeFilter) { type -> viewModel.filterByType(type) }
                    MediaFilterChip("文件", "file", activeFilter) { type -> viewModel.filterByType(type) }
                }
            }
            // An empty list counts as "no results" only once loading has finished. The text
            // depends on currentKeyword: with a keyword it reads "no related messages found", and
            // without one (for example after a media filter) it reads "no message records".
            messages.isEmpty() && !isLoading -> {
                // No results from keyword/media search
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = if (currentKeyword != null) "没有找到相关消息"
                               else "该会话暂无消息记录",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 16.sp
                    )
                }
            }
            else -> {
                // This branch also covers an empty list while loading. In that case no header is
                // shown, and the footer spinner stays hidden because it requires at least one
                // message.
                Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                    if (messages.isNotEmpty()) {
                        // The count is the number of messages loaded so far, so it grows as
                        // further pages arrive through loadMore.
                        val headerText = when (activeFilter) {
                            "image" -> "找到 ${messages.size} 张图片"
                            "video" -> "找到 ${messages.size} 个视频"
                            "file" -> "找到 ${messages.size} 个文件"
                            else -> "找到 ${messages.size} 条相关消息"
                        }
                        Text(
                            headerText,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f).fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 4.dp)
                    ) {
                        // The highlight keyword falls back from the text keyword to the active
                        // filter value. The same fallback chain is passed to onMessageClick, so
                        // the destination receives whichever one drove this search.
                        items(messages) { dto ->
                            InConvSearchMessageItem(
                                dto = dto,
                                keyword = currentKeyword ?: activeFilter ?: "",
                                manager = LocalConfigManager.current,
                                onClick = {
                                    onMessageClick(dto.id, currentKeyword ?: activeFilter ?: "")
                                }
                            )
                        }
                        // The footer spinner is added only while a further page is loading beneath
                        // existing results.
                        if (isLoading && messages.isNotEmpty()) {
                            item {
                                androidx.compose.foundation.layout.Box(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun InConvSearchMessageItem(
    dto: MessageDto,
    keyword: String,
    manager: ConfigManager,
    onClick: () -> Unit
) {
    // The display name prefers card_name, then nickname, then the fixed unknown label; a missing
    // sender_info yields the label.
    val senderName = dto.sender_info?.card_name
        ?: dto.sender_info?.nickname
        ?: "未知"

    // The preview is cached per message id. A later change to the same message's status or content
    // under an unchanged id does not recompute it.
    val contentText = remember(dto.id) {
        extractContentText(dto)
    }

    // The formatted time is cached by created_at, so it is recomputed only when the timestamp
    // value changes.
    val timeText = remember(dto.created_at) {
        TimeUtils.formatConversationTime(dto.created_at)
    }

    PPListItem(
        title = senderName,
        subtitle = contentText,
        searchKeyword = keyword,
        leadingAvatarAssetKey = dto.sender_info?.avatar_storage_key,
        manager = manager,
        leadingAvatarName = senderName,
        tertiaryText = timeText,
        groupBadge = if (dto.conv_type == 2) {
            { Text("群", style = MaterialTheme.typography.labelSmall) }
        } else null,
        onClick = onClick
    )
}

/**
 * Status 1 short-circuits to the recalled-message label before content is touched. Otherwise
 * content must be a JSON object: asJsonObject throws for other element types, and that exception,
 * or any thrown by previewText, falls back to msg_preview or the generic label.
 */
private fun extractContentText(msg: MessageDto): String {
    if (msg.status == 1) return "[消息已撤回]"
    return try {
        val content = msg.content.asJsonObject
        MessageContentHelper.previewText(msg.msg_type, content, msg.msg_preview ?: "[消息]")
    } catch (_: Exception) {
        msg.msg_preview ?: "[消息]"
    }
}

// ──────────────────────────────────────────────
// Compose UI 组件
// ──────────────────────────────────────────────

@Composable
private fun MediaFilterChip(
    label: String,
    value: String,
    activeFilter: String?,
    onClick: (String) -> Unit
) {
    // The chip reports itself selected only when activeFilter equals this chip's value, and on tap
    // it sends that value back.
    FilterChip(
        selected = activeFilter == value,
        onClick = { onClick(value) },
        label = { Text(label) }
    )
}

/**
 * 对话内搜索输入框
 */
@Composable
fun ConversationSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    // The requester is remembered across recompositions. The effect requests focus once when the
    // field enters composition, so the field is focused as soon as it appears.
    val focusRequester = remember { FocusRequester() }
    // The software keyboard controller can be null, which is why it is called with a safe call
    // below.
    val focusManager = LocalSoftwareKeyboardController.current
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }

    // Transparent borders in both focus states let the field sit inside the app bar without an
    // outline.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focusRequester),
        placeholder = { Text("搜索当前会话") },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // Clearing only empties the text through the callback; no new search runs until
                // the IME action fires.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(Icons.Filled.Clear, contentDescription = "清除")
                }
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            focusManager?.hide()
            onSearch()
        }),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent
        )
    )
}
