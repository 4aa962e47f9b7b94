/*
 * Renders the contacts tab: a search bar with an add button, then either an empty state or a lazy
 * list of friends grouped under first-letter headers, with an A–Z style index bar laid over the
 * list's right edge. Friends come from the view model's filtered flow, and each search-text change
 * is pushed back to the view model, which drives that flow. The sorted letter map feeds three
 * things that must agree: the lazy list items, the letter-to-position map and the index bar's
 * letters. A tap or drag on the index bar scrolls the shared list state to the position
 * precomputed for that letter.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.R
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.ui.components.PPBadge
import com.example.ppim.ui.components.PPBadgeType
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPListItem
import com.example.ppim.ui.components.PPSearchBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.FriendViewModel
import com.example.ppim.util.PinyinUtils
import com.example.ppim.util.TimeUtils
import kotlinx.coroutines.launch

/**
 * Entry point for the contacts tab. Every navigation action is a callback that defaults to doing
 * nothing, so the screen can be shown with only a view model.
 */
@Composable
fun ContactsScreen(
    onNewFriendsClick: () -> Unit = {},
    onGroupsClick: () -> Unit = {},
    onOther: () -> Unit = {},
    onAddClick: () -> Unit = {},
    onFriendClick: (String) -> Unit = {},
    viewModel: FriendViewModel = hiltViewModel()
) {
    var searchQuery by remember { mutableStateOf("") }
    // A null initial value marks "not loaded yet", which differs from an empty list; the body
    // below tells the two apart to choose between showing nothing and showing the empty state.
    val friends by viewModel.filteredFriends.collectAsState(initial = null)
    val unreadRequestCount by viewModel.unreadRequestCount.collectAsState()
    val groupInviteUnreadCount by viewModel.groupInviteUnreadCount.collectAsState()

    // 同步搜索词到 ViewModel
    LaunchedEffect(searchQuery) {
        // Keyed on the query, so each keystroke cancels the previous effect and sends the latest
        // keyword; filteredFriends then emits the matching subset.
        viewModel.updateSearchKeyword(searchQuery)
    }

    // 按拼音排序后按首字母分组，'#' 分组排在最后
    val sortedMap = remember(friends) {
        // Sorting happens before grouping, and groupBy keeps that order inside each group, so
        // members stay sorted under their letter. The remark is used whenever it is non-null,
        // otherwise the nickname. The comparator puts '#' after every other key: keys 'Z', '#',
        // 'A' come out as A, Z, #.
        friends?.sortedBy { PinyinUtils.getSortKey(it.remark ?: it.nickname) }
            ?.groupBy { PinyinUtils.getFirstLetter(it.remark ?: it.nickname) }
            ?.toSortedMap(Comparator<Char?> { a, b ->
                when {
                    a == '#' && b != '#' -> 1
                    a != '#' && b == '#' -> -1
                    else -> a!!.compareTo(b!!)
                }
            })
    }

    // The list state is shared between the LazyColumn and the index bar callback, so the bar can
    // move the same list the user sees.
    val listState = rememberLazyListState()
    // scrollToItem is a suspend function, so the index bar's plain callback needs this
    // composition-bound scope to launch it.
    val coroutineScope = rememberCoroutineScope()

    // 预计算每个字母分组标题在列表中的位置（非搜索状态下前面有 3 个入口项）
    val letterIndexMap = remember(sortedMap, searchQuery) {
        val map = mutableMapOf<Char, Int>()
        // The offset of 3 matches the three entry items (new friends, groups, divider) that the
        // LazyColumn emits only when the query is blank. Each group then takes one header plus its
        // members. With A holding 2 friends and B holding 1, A maps to 3, B to 6, and a following
        // group would start at 8.
        var index = if (searchQuery.isBlank()) 3 else 0
        sortedMap?.forEach { (letter, groupFriends) ->
            map[letter] = index
            index += groupFriends.size + 1
        }
        map
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 搜索栏 + 右侧"+"按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal)
                .padding(vertical = Dimensions.spaceXS),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)
        ) {
            PPSearchBar(
                query = searchQuery,
                onQueryChange = { searchQuery = it },
                modifier = Modifier.weight(1f),
                placeholder = stringResource(R.string.search_contacts)
            )
            // "+"按钮
            IconButton(
                onClick = onAddClick,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add",
                    tint = Color(0xFF86909C), modifier = Modifier.size(24.dp))
            }
        }

        // The column is exited after the search bar, so while loading only the search bar is
        // shown.
        if (friends == null) {
            // 加载状态
            return@Column
        }

        // The !! is needed because a delegated property cannot be smart-cast after the null check
        // above.
        if (friends!!.isEmpty()) {
            // 即使无好友也显示功能入口（如果不是搜索状态）
            if (searchQuery.isBlank()) {
                // These entries sit in a plain Column rather than the LazyColumn, so the index
                // offsets computed above do not apply on this path.
                Column {
                    FunctionEntryItem(
                        icon = Icons.Default.Notifications,
                        iconTint = Color(0xFFEB984E),
                        title = stringResource(R.string.new_friends),
                        badgeCount = unreadRequestCount,
                        onClick = onNewFriendsClick
                    )
                    FunctionEntryDivider()
                    FunctionEntryItem(
                        icon = Icons.Default.Groups,
                        iconTint = Color(0xFF26A87C),
                        title = stringResource(R.string.my_groups),
                        badgeCount = groupInviteUnreadCount,
                        onClick = onGroupsClick
                    )
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceS)
                    )
                }
            }
            // The wording and icon switch on whether a query is active, so "no friends yet" and
            // "no search results" are shown in the right cases.
            PPEmptyState(
                title = if (searchQuery.isBlank()) "暂无好友" else "无搜索结果",
                subtitle = if (searchQuery.isBlank()) "快去添加好友吧" else "换个关键词试试",
                icon = if (searchQuery.isBlank()) Icons.Outlined.People else Icons.Outlined.SearchOff
            )
        } else {
            // 字母索引
            val letters = sortedMap?.keys?.toList() ?: emptyList()

            // 字母索引栏叠加在列表上，不随列表滚动
            Box(modifier = Modifier.fillMaxSize()) {
                // 联系人列表
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // 非搜索状态下，功能入口显示在联系人列表最上方
                    if (searchQuery.isBlank()) {
                        // The new-friends row and its divider share one item, so the entry block
                        // is exactly three items. Any item added or removed here must also change
                        // the offset of 3 in letterIndexMap.
                        item(key = "entry_new_friends") {
                            FunctionEntryItem(
                                icon = Icons.Default.Notifications,
                                iconTint = Color(0xFFEB984E),
                                title = stringResource(R.string.new_friends),
                                badgeCount = unreadRequestCount,
                                onClick = onNewFriendsClick
                            )
                            FunctionEntryDivider()
                        }
                        // 我的群组入口
                        item(key = "entry_groups") {
                            FunctionEntryItem(
                                icon = Icons.Default.Groups,
                                iconTint = Color(0xFF26A87C),
                                title = stringResource(R.string.my_groups),
                                badgeCount = groupInviteUnreadCount,
                                onClick = onGroupsClick
                            )
                        }
                        // 分割线
                        item(key = "entry_divider") {
                            HorizontalDivider(
                                modifier = Modifier.padding(
                                    horizontal = Dimensions.pagePaddingHorizontal,
                                    vertical = Dimensions.spaceS
                                )
                            )
                        }
                    }
                    // 按首字母分组的联系人
                    sortedMap?.forEach { (letter, groupFriends) ->
                        // 分组标题（字母）
                        item(key = "header_$letter") {
                            // Header keys are built from the letter, and the map has one entry per
                            // letter, so header keys do not repeat.
                            LetterHeader(letter = letter)
                        }
                        // 该字母下的成员
                        itemsIndexed(
                            items = groupFriends,
                            key = { _, friend -> friend.id }
                        ) { _, friend ->
                            FriendListItem(
                                friend = friend,
                                manager = viewModel.configManager,
                                onClick = { onFriendClick(friend.id.toString()) }
                            )
                        }
                    }
                }

                // 字母索引栏，叠加在列表右侧
                AlphabetIndexBar(
                    letters = letters,
                    onLetterSelect = { letter ->
                        letterIndexMap[letter]?.let { index ->
                            coroutineScope.launch {
                                // This jumps without animation. A letter missing from the map is
                                // ignored by the surrounding let.
                                listState.scrollToItem(index)
                            }
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
            }
        }
    }
}

/**
 * Renders one tappable shortcut row: a tinted icon on a translucent square, a title weighted to
 * take the free width, an optional unread badge and a trailing chevron. The badge shows only for
 * counts above zero, so zero and negative counts hide it.
 */
@Composable
private fun FunctionEntryItem(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    badgeCount: Int = 0,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceM),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceM)
        ) {
            // 图标背景
            Surface(
                modifier = Modifier.size(40.dp),
                shape = MaterialTheme.shapes.medium,
                color = iconTint.copy(alpha = 0.12f)
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    tint = iconTint,
                    modifier = Modifier.padding(8.dp).size(24.dp)
                )
            }
            // 标题
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )
            // 徽章
            if (badgeCount > 0) {
                PPBadge(count = badgeCount, type = PPBadgeType.Unread)
            }
            // 箭头
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(Dimensions.iconS)
            )
        }
    }
}

/** A letter group's title above its friends. */
@Composable
private fun LetterHeader(letter: Char?) {
    // The letter parameter is nullable, and Kotlin's toString on a null Char gives the text
    // "null".
    Text(
        text = letter.toString(),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = Dimensions.pagePaddingHorizontal, vertical = Dimensions.spaceXS)
    )
}

@Composable
private fun FunctionEntryDivider() {
    // The start padding equals page padding plus the 40dp icon box plus the icon-to-title gap, so
    // the line starts under the title text rather than under the icon.
    HorizontalDivider(
        // 左侧缩进与标题文字对齐：页面边距 + 图标宽度 40dp + 图标与文字间距
        modifier = Modifier.padding(
            start = Dimensions.pagePaddingHorizontal + 40.dp + Dimensions.spaceM
        ),
        thickness = Dimensions.borderThin,
        color = MaterialTheme.colorScheme.outline
    )
}

/**
 * Maps a friend entity to a list row with the display name, an online or last-seen subtitle and an
 * avatar loaded through the passed ConfigManager.
 */
@Composable
private fun FriendListItem(
    friend: FriendEntity,
    manager: ConfigManager,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null or blank remark falls back to the nickname, so a whitespace-only remark never becomes
    // the shown name.
    val displayName = friend.remark.takeIf { !it.isNullOrBlank() } ?: friend.nickname
    // Online status wins over last seen. Only an offline friend with a recorded lastSeen gets a
    // formatted time, with "离线" passed as the fallback text. Any other friend shows "离线" directly.
    val statusText = when {
        friend.online -> "当前在线"
        friend.lastSeen != null -> TimeUtils.formatLastSeen(friend.lastSeen, "离线")
        else -> "离线"
    }
    PPListItem(
        title = displayName,
        modifier = modifier,
        subtitle = statusText,
        leadingAvatarAssetKey = friend.avatarStorageKey,
        manager = manager,
        leadingAvatarName = displayName,
        isOnline = friend.online,
        onClick = onClick
    )
}

// ─── 字母索引栏 ───────────────────────────────────────────
@Composable
private fun AlphabetIndexBar(
    letters: List<Char>,
    onLetterSelect: (Char) -> Unit,
    modifier: Modifier = Modifier
) {
    // The highlighted letter is local UI state; it is set by taps and drags and cleared only when
    // a drag ends or is cancelled.
    var highlightedLetter by remember { mutableStateOf<Char?>(null) }
    // The pointerInput blocks restart only when letters changes, so this wrapper lets them always
    // call the newest callback without restarting gesture detection.
    val currentOnLetterSelect by rememberUpdatedState(onLetterSelect)
    // Holds the measured height of the bar in pixels. It stays 0 until the first layout, and while
    // it is 0 the position lookup returns null.
    var totalHeight by remember { mutableIntStateOf(0) }

    // 根据点击位置计算对应字母
    val getLetterFromPosition: (Float) -> Char? = { y ->
        if (letters.isNotEmpty() && totalHeight > 0) {
            // The height is split into equal slices, one per letter. With a height of 320 px and
            // 20 letters, each slice is 16 px, and y = 50 gives index 3 (50 / 16 = 3.125). Values
            // above or below the bar are clamped to the first or last letter.
            val letterHeight = totalHeight.toFloat() / letters.size
            val index = (y / letterHeight).toInt().coerceIn(0, letters.size - 1)
            letters[index]
        } else null
    }

    // Each gesture lambda reads totalHeight through its state holder when the gesture happens, so
    // lookups use the current measured size rather than the size at the time the lambda was
    // created.
    Column(
        modifier = modifier
            .padding(end = 6.dp)
            .onSizeChanged { size: IntSize -> totalHeight = size.height }
            .pointerInput(letters) {
                // A tap selects the letter under the finger and highlights it.
                detectTapGestures { offset ->
                    getLetterFromPosition(offset.y)?.let {
                        currentOnLetterSelect(it)
                        highlightedLetter = it
                    }
                }
            }
            .pointerInput(letters) {
                // Dragging consumes each change so that parent gesture handlers do not also act on
                // it. Selection fires only when the finger crosses into a new letter's slice, so
                // small moves inside one slice do not re-scroll.
                detectVerticalDragGestures(
                    onDragEnd = { highlightedLetter = null },
                    onDragCancel = { highlightedLetter = null }
                ) { change, _ ->
                    change.consume()
                    val letter = getLetterFromPosition(change.position.y)
                    if (letter != null && highlightedLetter != letter) {
                        highlightedLetter = letter
                        currentOnLetterSelect(letter)
                    }
                }
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each letter gets a fixed 16dp box, so the bar's height is the letter count times 16dp
        // and matches the equal slices used by the lookup.
        letters.forEach { letter ->
            val isHighlighted = highlightedLetter == letter
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .then(
                        if (isHighlighted) Modifier.background(
                            MaterialTheme.colorScheme.primary,
                            shape = MaterialTheme.shapes.extraSmall
                        ) else Modifier
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = letter.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isHighlighted) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Preview of the whole screen inside the app theme, using the default no-op callbacks.
 */
@Preview(showBackground = true)
@Composable
private fun ContactsScreenPreview() {
    PPIMTheme {
        // No view model is passed here, so the default hiltViewModel() supplies it.
        ContactsScreen()
    }
}
