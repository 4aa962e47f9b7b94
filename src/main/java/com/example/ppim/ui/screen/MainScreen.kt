package com.example.ppim.ui.screen

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ppim.R
import com.example.ppim.data.local.ThemeManager
import com.example.ppim.ui.MainTab
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.theme.PPIMTheme
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import com.example.ppim.ui.viewmodel.MainViewModel

/**
 * 主页面
 */
@Composable
fun MainScreen(
    onNavigate: (MainNavigationEvent) -> Unit,
    themeManager: ThemeManager? = null,
    viewModel: MainViewModel = hiltViewModel(),
    dynamicPostViewModel: DynamicPostViewModel, // 调用方必须传入，严禁内部创建
) {
    val navController = rememberNavController()
    val contactsUnreadCount by viewModel.contactsUnreadCount.collectAsState()
    val conversationsUnreadCount by viewModel.conversationsUnreadCount.collectAsState()
    val dynamicRedDot by dynamicPostViewModel.redDot.collectAsState()
    val dynamicPostEnabled by dynamicPostViewModel.dynamicPostEnabled.collectAsState()

    // 动态开关变化时刷新动态红点
    var prevDynamicPostEnabled by remember { mutableStateOf(dynamicPostEnabled) }
    LaunchedEffect(dynamicPostEnabled) {
        // 刚从 false→true 时显式权威刷一次，否则仅加载红点
        val justEnabled = dynamicPostEnabled && !prevDynamicPostEnabled
        prevDynamicPostEnabled = dynamicPostEnabled
        if (dynamicPostEnabled) {
            if (justEnabled) {
                dynamicPostViewModel.refreshAuthoritative()
            } else {
                dynamicPostViewModel.loadRedDot()
            }
        }
    }

    LaunchedEffect(Unit) {
        viewModel.systemToast.collect { }
    }

    val tabs = remember(dynamicPostEnabled) {
        if (dynamicPostEnabled) {
            listOf(MainTab.Conversations, MainTab.Contacts, MainTab.Dynamic, MainTab.Profile)
        } else {
            listOf(MainTab.Conversations, MainTab.Contacts, MainTab.Profile)
        }
    }

    // 动态开关关闭后：确保不会停留在动态页
    val currentEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route
    LaunchedEffect(dynamicPostEnabled, currentRoute) {
        if (!dynamicPostEnabled && currentRoute == MainTab.Dynamic.route) {
            navController.navigate(MainTab.Conversations.route) {
                popUpTo(navController.graph.findStartDestination().id)
                launchSingleTop = true
            }
        }
    }

    Scaffold(
        topBar = {
            // 动态页 / 个人页：不显示顶部标题栏
            if (currentRoute != MainTab.Profile.route && currentRoute != MainTab.Dynamic.route) {
                Column {
                    // 会话页高度跟随字体缩放（52dp × fontScale），最小 64.dp；其他页面固定 64.dp
                    val appBarHeight = if (currentRoute == MainTab.Conversations.route) {
                        (52f * LocalDensity.current.fontScale).dp.coerceAtLeast(64.dp)
                    } else 64.dp
                    CenterAlignedTopAppBar(
                        title = { mainTabTitle(currentRoute, tabs) },
                        expandedHeight = appBarHeight,
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                            titleContentColor = MaterialTheme.colorScheme.onSurface,
                        )
                    )
                }
            }
        },
        bottomBar = {
            MainBottomBar(
                tabs = tabs,
                currentEntry = currentEntry,
                navController = navController,
                conversationsUnreadCount = conversationsUnreadCount,
                contactsUnreadCount = contactsUnreadCount,
                dynamicRedDot = dynamicRedDot
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        NavHost(
            navController = navController,
            startDestination = MainTab.Conversations.route,
            modifier = Modifier.padding(paddingValues),
            // 关闭页面切换动画/转场
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None }
        ) {
            composable(MainTab.Conversations.route) {
                ConversationsTabScreen(
                    model = viewModel,
                    onNavigate = onNavigate,
                    onRefresh = {},
                    onSearchClose = {},
                    onEmptyClick = {}
                )
            }
            composable(MainTab.Contacts.route) {
                ContactsTabScreen(
                    onGroupClick = { },
                    onNewFriendsClick = { onNavigate(MainNavigationEvent.NavigateToNewFriends) },
                    onGroupsClick = { onNavigate(MainNavigationEvent.NavigateToGroups) },
                    onTagsClick = { onNavigate(MainNavigationEvent.NavigateToTags) },
                    onContactClick = { contactId ->
                        onNavigate(MainNavigationEvent.NavigateToContactDetail(contactId))
                    }
                )
            }
            composable(MainTab.Dynamic.route) {
                DynamicTabScreen(
                    onNavigate = onNavigate,
                    mainViewModel = viewModel,
                    sharedViewModel = dynamicPostViewModel
                )
            }
            composable(MainTab.Profile.route) {
                ProfileTabScreen(
                    onAction1 = { onNavigate(MainNavigationEvent.NavigateToProfile) },
                    onAction2 = {},
                    onAction3 = { onNavigate(MainNavigationEvent.NavigateToMyCustomers) },
                    onAction4 = { onNavigate(MainNavigationEvent.NavigateToMyProducts) },
                    onAction5 = { onNavigate(MainNavigationEvent.NavigateToSettings) },
                    onAction6 = { onNavigate(MainNavigationEvent.NavigateToSecurity) },
                    onAction7 = { onNavigate(MainNavigationEvent.NavigateToAbout) },
                    onAction8 = { onNavigate(MainNavigationEvent.NavigateToTestNetwork) },
                    onAction9 = {},
                    onAction10 = { onNavigate(MainNavigationEvent.NavigateToHelpSupport) },
                    manager = themeManager
                )
            }
        }
    }
}

// ========== Tab 容器 ==========
/** 会话 Tab：直接使用真实 ConversationListView，保留顶部搜索、置顶、删除等 */
@Composable
fun ConversationsTabScreen(
    model: MainViewModel,
    onNavigate: (MainNavigationEvent) -> Unit,
    onRefresh: () -> Unit = {},
    onSearchClose: () -> Unit = {},
    onEmptyClick: () -> Unit = {},
) {
    val successPinned = stringResource(R.string.toast_pinned)
    val successUnpinned = stringResource(R.string.toast_unpinned)
    val errorOp = stringResource(R.string.toast_operation_failed)
    val successDeleted = stringResource(R.string.toast_conversation_deleted)
    val errorDelete = stringResource(R.string.toast_delete_failed)
    val getFilteredConversations by model.filteredConversations.collectAsState()
    val getSearchKeyword by model.searchKeyword.collectAsState()
    val getMatchedConversations by model.matchedConversations.collectAsState()

    val getMatchedMessageGroups by model.matchedMessageGroups.collectAsState()

    val isSearchingMessages by model.isSearchingMessages.collectAsState()
    val getSearchHasMore by model.searchHasMore.collectAsState()
    val onLoadMore = remember(model) {
        {
            model.loadMoreSearchResults()
        }
    }
    val getConfigManager = model.configManager
    val onSearch = remember(model) {
        { keyword: String -> model.search(keyword) }
    }
    val onConversationClick = remember(onNavigate) {
        { conversationId: String, avatar: Int, title: String ->
            onNavigate(MainNavigationEvent.ConversationClick(conversationId, avatar, title))
        }
    }
    val onMessageMatchedClick = remember(onNavigate) {
        { conversationId: String, avatar: Int, title: String, messageId: String, keyword: String ->
            onNavigate(MainNavigationEvent.ConversationClick(conversationId, avatar, title, messageId, keyword))
        }
    }
    val onInConvSearchClick = remember(onNavigate) {
        { conversationId: String, avatar: Int, keyword: String ->
            onNavigate(MainNavigationEvent.InConvSearchClick(conversationId, avatar, keyword))
        }
    }

    val onTogglePinConversation = remember(model, errorOp) {
        { serverId: String, isPinned: Boolean ->
            model.togglePinConversation(serverId.toInt(), isPinned) { success, message ->
                if (success) message?.let { successMsg -> PPToastManager.showSuccess(successMsg) } ?: Unit
                else PPToastManager.showError(message ?: errorOp)
            }
        }
    }
    val onDeleteConversation = remember(model, errorDelete) {
        { serverId: String ->
            model.deleteConversation(serverId.toInt()) { success, message ->
                if (success) message?.let { successMsg -> PPToastManager.showSuccess(successMsg) } ?: Unit
                else PPToastManager.showError(message ?: errorDelete)
            }
        }
    }

    ConversationListView(
        conversations = getFilteredConversations,
        searchKeyword = getSearchKeyword,
        matchedConversations = getMatchedConversations,
        matchedMessageGroups = getMatchedMessageGroups,
        isSearchingMessages = isSearchingMessages,
        searchHasMore = getSearchHasMore,
        onLoadMore = onLoadMore,
        appPreferences = getConfigManager,
        onSearchKeywordChange = onSearch,
        onConversationClick = onConversationClick,
        onMessageMatchedClick = onMessageMatchedClick,
        onInConvSearchClick = onInConvSearchClick,
        onTogglePinConversation = onTogglePinConversation,
        onDeleteConversation = onDeleteConversation,
        onRefresh = onRefresh,
        onSearchClose = onSearchClose,
        onEmptyClick = onEmptyClick
    )
}

@Composable
fun ContactsTabScreen(
    onGroupClick: (Int) -> Unit,
    onNewFriendsClick: () -> Unit,
    onGroupsClick: () -> Unit,
    onTagsClick: () -> Unit,
    onContactClick: (String) -> Unit,
) {
    ContactsScreen(
        onGroupClick = { onGroupClick(0) },
        onNewFriendsClick = onNewFriendsClick,
        onGroupsClick = onGroupsClick,
        onTagsClick = onTagsClick,
        onContactClick = onContactClick
    )
}

@Composable
fun ProfileTabScreen(
    onAction1: () -> Unit,
    onAction2: () -> Unit,
    onAction3: () -> Unit,
    onAction4: () -> Unit,
    onAction5: () -> Unit,
    onAction6: () -> Unit,
    onAction7: () -> Unit,
    onAction8: () -> Unit,
    onAction9: () -> Unit,
    onAction10: () -> Unit = {},
    manager: ThemeManager?
) {
    ProfileScreen(
        onNavigateToProfile = onAction1,
        onNavigateToRouteManage = onAction2,
        onNavigateToMyCustomers = onAction3,
        onNavigateToMyProducts = onAction4,
        onNavigateToSettings = onAction5,
        onNavigateToSecurity = onAction6,
        onNavigateToAbout = onAction7,
        onNavigateToTestNetwork = onAction8,
        onNavigateToDeviceManagement = onAction9,
        onNavigateToHelpSupport = onAction10,
        manager = manager
    )
}

@Preview(name = "MainScreen - Light", showBackground = true)
@Preview(
    name = "MainScreen - Dark",
    showBackground = true,
    uiMode = android.content.res.Configuration.UI_MODE_NIGHT_YES
)
@Composable
private fun MainScreenPreview() {
    PPIMTheme {
    }
}

/** 动态 Tab 已选中时再次点击不触发导航，其余情况均导航 */
fun shouldNavigateMainTabOnClick(isDynamicTab: Boolean, isSelected: Boolean): Boolean =
    !isDynamicTab || !isSelected
