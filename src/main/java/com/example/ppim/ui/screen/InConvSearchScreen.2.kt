/*
 * Shows the results of a search among one conversation's messages, driven by the flows of
 * InConvSearchViewModel. InConvSearchScreen collects the view model's keyword, results, mode,
 * loading, paging and filter state, calls initialize when the conversation or starting keyword
 * changes, and sends chip taps to filterByType. The body draws one of four states, checked in
 * order: prompt, full-screen spinner, empty message, or the result list with its footers. Each row
 * is drawn by SearchMessageItemContent, which passes the message text through
 * buildHighlightedAnnotatedString so that every case-insensitive match of the keyword is colored.
 * A tap on a row reports the message id together with the keyword then in effect.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.ppim.data.remote.dto.MessageDto
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.InConvSearchViewModel

/**
 * Composes the search screen. onBack is wired to the app bar arrow. onMessageClick receives the
 * tapped message's id and the keyword in effect at that moment: currentKeyword in search mode,
 * initialKeyword otherwise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InConvSearchScreen(
    conversationId: String,
    initialKeyword: String = "",
    searchViewModel: InConvSearchViewModel,
    onBack: () -> Unit,
    onMessageClick: (messageId: String, keyword: String) -> Unit
) {
    // Each read recomposes the screen when its view-model flow emits. Collection stops while the
    // lifecycle is below STARTED and resumes with the latest value.
    val currentKeyword by searchViewModel.currentKeyword.collectAsStateWithLifecycle()
    val messages by searchViewModel.messages.collectAsStateWithLifecycle()
    val isSearchMode by searchViewModel.isSearchMode.collectAsStateWithLifecycle()
    val isLoading by searchViewModel.isLoading.collectAsStateWithLifecycle()
    val hasMore by searchViewModel.hasMore.collectAsStateWithLifecycle()
    val activeFilter by searchViewModel.activeFilter.collectAsStateWithLifecycle()

    // Remembered so the scroll position survives recomposition. It is only handed to the
    // LazyColumn below.
    val listState = rememberLazyListState()

    // 初始化
    LaunchedEffect(conversationId, initialKeyword) {
        // Keyed on both arguments, so the view model is initialized again only when the
        // conversation or the starting keyword changes, not on every recomposition.
        searchViewModel.initialize(conversationId, initialKeyword)
    }

    // The Scaffold applies the system bar insets to its content but not to the top bar, so the
    // TopAppBar takes the default window insets itself.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.surface,
        contentWindowInsets = WindowInsets.systemBars,
        topBar = {
            Column {
                // TopAppBar
                TopAppBar(
                    title = {
                        if (isSearchMode) {
                            Column {
                                Text(
                                    "聊天记录中查找",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Medium
                                )
                                // The count is the number of results loaded so far, so with 40
                                // loaded messages it reads 40 条结果. With no results the subtitle
                                // falls back to the keyword being searched.
                                Text(
                                    text = if (messages.isNotEmpty()) "${messages.size} 条结果" else currentKeyword,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        } else {
                            // Outside search mode only the title is shown, with no subtitle.
                            Text("聊天记录中查找", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "返回",
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    windowInsets = TopAppBarDefaults.windowInsets
                )
            }
        }
    ) { paddingValues ->
        // 搜索模式下用当前关键词，否则用传入的关键词
        val keyword = if (isSearchMode) currentKeyword else initialKeyword
        // A query exists when the keyword is non-blank or a media filter is selected. For example,
        // a blank keyword with activeFilter "2" still counts as a query, while a blank keyword
        // with no filter shows the prompt.
        val hasQuery = !(keyword.isBlank() && activeFilter == null)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 筛选栏
            if (isSearchMode) {
                // Chips appear only in search mode. Each chip sends its own type string to
                // filterByType, and the chip whose type equals activeFilter is drawn as selected.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
                    horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
                ) {
                    MediaFilterChip(
                        label = "图片/视频",
                        type = "1",
                        selectedType = activeFilter,
                        onClick = { searchViewModel.filterByType(it) }
                    )
                    MediaFilterChip(
                        label = "文件",
                        type = "2",
                        selectedType = activeFilter,
                        onClick = { searchViewModel.filterByType(it) }
                    )
                }
                HorizontalDivider(thickness = Dimensions.borderThin)
            }

            // 初始提示
            if (!hasQuery) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "输入关键词搜索聊天记录",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // return@Column ends this Column's content early, so the checks below form an
                // ordered chain and only one state is drawn.
                return@Column
            }

            // 加载中
            if (messages.isEmpty() && isLoading) {
                // The full-screen spinner covers only the first load. Once some results exist,
                // loading is shown by the footer indicator in the list instead.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
                return@Column
            }

            // 无结果
            if (messages.isEmpty() && !isLoading) {
                // Reached only when there is a query, no messages and no load running, such as a
                // finished search with zero matches.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "未找到相关消息",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                return@Column
            }

            // 消息结果列表
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState
            ) {
                val msgList = messages

                // Items are keyed by message.id, so rows keep their state across list updates.
                // LazyColumn requires these keys to be unique within the list.
                itemsIndexed(
                    items = msgList,
                    key = { _, message -> message.id }
                ) { index, message ->
                    SearchMessageItemContent(
                        message = message,
                        keyword = keyword,
                        onClick = { _ ->
                            onMessageClick(message.id, keyword)
                        }
                    )

                    // Dividers go only between rows. With 3 messages, indexes 0 and 1 get a
                    // divider and index 2 does not.
                    if (index < messages.lastIndex) {
                        // Starts 68dp in from the leading edge, so it does not run the full width
                        // of the row.
                        HorizontalDivider(
                            thickness = Dimensions.borderThin,
                            color = MaterialTheme.colorScheme.outlineVariant,
                            modifier = Modifier.padding(start = 68.dp)
                        )
                    }
                }

                // 加载更多指示器
                if (isLoading && messages.isNotEmpty()) {
                    // Footer spinner shown while another page loads below results that are already
                    // listed.
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(Dimensions.spaceL), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(strokeWidth = Dimensions.spaceXS, modifier = Modifier.size(Dimensions.progressIndicatorS))
                        }
                    }
                }

                // 没有更多
                if (!hasMore && messages.isNotEmpty()) {
                    // Shown once the view model reports no further pages and at least one result
                    // is listed.
                    item {
                        Box(modifier = Modifier.fillMaxWidth().padding(Dimensions.spaceL), contentAlignment = Alignment.Center) {
                            Text(text = "没有更多了", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    } // end Scaffold
}

/**
 * Draws one result row: avatar, sender name, time, and up to three lines of text with the keyword
 * highlighted. The click hands this row's message to onClick. The lambda in InConvSearchScreen
 * ignores that argument and uses its captured message id instead.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SearchMessageItemContent(
    message: MessageDto,
    keyword: String,
    onClick: (MessageDto) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = { onClick(message) })
            .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
    ) {
        // 头像
        AvatarView(
            avatarUrl = message.senderAvatar,
            displayName = message.senderName,
            size = 40.dp
        )

        // 内容
        Column(modifier = Modifier.weight(1f)) {
            // 发送者 + 时间
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
            ) {
                // Weight 1 gives the name the space left after the time, so a long name is
                // ellipsized instead of pushing the time out of the row.
                Text(
                    text = message.senderName,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // Formatted against the clock at composition time, so any relative wording changes
                // only when this row recomposes.
                Text(
                    text = TimeUtils.formatMessageTime(message.createdAt, System.currentTimeMillis()),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1
                )
            }

            Spacer(modifier = Modifier.height(2.dp))

            // 消息内容（关键词高亮）
            val contentPreview = message.content ?: "[媒体消息]"
            // Remembered per text and keyword, so the highlight is rebuilt only when one of them
            // changes. Null content becomes the placeholder first, and the placeholder is
            // highlighted too if it contains the keyword.
            val annotatedText = remember(contentPreview, keyword) {
                buildHighlightedAnnotatedString(
                    text = contentPreview,
                    keyword = keyword,
                    highlightColor = Color.Red
                )
            }

            // Capped at three lines, so a match past the third line is hidden by the ellipsis.
            Text(
                text = annotatedText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 20.sp,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// ==================== 筛选 Chip ====================

@Composable
private fun MediaFilterChip(
    label: String,
    type: String,
    selectedType: String?,
    onClick: (String) -> Unit
) {
    // Selection is plain string equality, so when activeFilter is null neither chip is selected.
    val isSelected = selectedType == type
    // The whole pill is tappable and reports this chip's type even when it is already selected.
    // Whether a repeated tap clears the filter depends on filterByType.
    Surface(
        onClick = { onClick(type) },
        shape = CircleShape,
        color = if (isSelected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = Dimensions.paddingM, vertical = Dimensions.spaceXS),
            style = MaterialTheme.typography.labelSmall,
            fontSize = 12.sp
        )
    }
}

// ==================== 关键词高亮 ====================

private fun buildHighlightedAnnotatedString(
    text: String,
    keyword: String,
    highlightColor: Color
): AnnotatedString {
    // A blank keyword returns the text unstyled. This also guarantees that keyword.length is at
    // least 1 below, so each match moves startIndex forward and the loop ends.
    if (keyword.isBlank()) return AnnotatedString(text)

    return buildAnnotatedString {
        // Matches are found ignoring case in the original text, and the appended pieces are sliced
        // from it at those indexes, so highlighted words keep their own casing.
        var startIndex = 0

        while (startIndex < text.length) {
            // Worked example with text "Hello hello" and keyword "hello". The first match is at 0:
            // "" is appended, then a styled "Hello", and startIndex becomes 5. The next match is
            // at 6: " " is appended, then a styled "hello", and startIndex becomes 11. That equals
            // the length, so the loop stops.
            val matchIndex = text.indexOf(keyword, startIndex, ignoreCase = true)
            // When no match is left, the remaining tail is appended plain and the loop exits. If
            // the last match ended exactly at the end of the text, the while condition stops the
            // loop instead, with nothing left to add.
            if (matchIndex == -1) {
                append(text.substring(startIndex))
                break
            }
            append(text.substring(startIndex, matchIndex))
            withStyle(SpanStyle(color = highlightColor)) {
                append(text.substring(matchIndex, matchIndex + keyword.length))
            }
            // Jumps past the whole match, so matches never overlap. For example, "aaa" with
            // keyword "aa" highlights only the first two characters.
            startIndex = matchIndex + keyword.length
        }
    }
}
