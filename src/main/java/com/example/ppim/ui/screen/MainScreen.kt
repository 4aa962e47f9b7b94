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
    val contactsUnreadCount = viewModel.contactsUnreadCount.collectAsState()
    val conversationsUnreadCount = viewModel.conversationsUnreadCount.collectAsState()
    val dynamicRedDot = dynamicPostViewModel.redDot.collectAsState()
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
    val currentEntry = navController.currentBackStackEntryAsState()
    val currentRoute = currentEntry.value?.destination?.route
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
            MainScreenBottomBar(
                tabs = tabs,
                navBackStackEntry = currentEntry,
                navController = navController,
                conversationsUnreadCount = conversationsUnreadCount,
                contactsUnreadCount = contactsUnreadCount,
                dynamicPostRedDot = dynamicRedDot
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
                MainScreenConversationsRoute(it, viewModel, onNavigate)
            }
            composable(MainTab.Contacts.route) {
                MainScreenContactsRoute(it, viewModel, onNavigate)
            }
            composable(MainTab.Dynamic.route) {
                MainScreenDynamicPostComposable(onNavigate, viewModel, dynamicPostViewModel)(this, it)
            }
            composable(MainTab.Profile.route) {
                MainScreenProfileComposable(onNavigate, themeManager)(this, it)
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
    onAddFriend: () -> Unit = {},
    onCreateGroup: () -> Unit = {},
    onQrScanner: () -> Unit = {},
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
            model.togglePinConversation(serverId.toInt(), !isPinned) { success, message ->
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
        searchQuery = getSearchKeyword,
        searchConversations = getMatchedConversations,
        searchMessages = getMatchedMessageGroups,
        isSearchLoading = isSearchingMessages,
        hasMoreResults = getSearchHasMore,
        onLoadMore = onLoadMore,
        configManager = getConfigManager,
        onSearchQueryChange = onSearch,
        onConversationClick = onConversationClick,
        onMessageClick = onMessageMatchedClick,
        onMessageGroupClick = onInConvSearchClick,
        onPinToggle = onTogglePinConversation,
        onDeleteConversation = onDeleteConversation,
        onNavigateToAddFriend = onAddFriend,
        onNavigateToCreateGroup = onCreateGroup,
        onNavigateToQrScanner = onQrScanner
    )
}

@Composable
fun ContactsTabScreen(
    onAddFriend: () -> Unit,
    onNewFriends: (Int) -> Unit,
    onBlacklist: () -> Unit,
    onGroupList: () -> Unit,
    onFriendClick: (String) -> Unit,
) {
    ContactsScreen(
        onNewFriendsClick = { onNewFriends(0) },
        onGroupsClick = onGroupList,
        onOther = onBlacklist,
        onAddClick = onAddFriend,
        onFriendClick = onFriendClick
    )
}

@Composable
fun ProfileTabScreen(
    onLogout: () -> Unit,
    onAccountSecurity: () -> Unit,
    onPrivacySettings: () -> Unit,
    onBlacklist: () -> Unit,
    onMyProfile: () -> Unit,
    onAbout: () -> Unit,
    onStorageManagement: () -> Unit,
    onSwitchAccount: () -> Unit,
    onMyQrCode: () -> Unit,
    onFavorites: () -> Unit,
    themeManager: ThemeManager?
) {
    ProfileScreen(
        onLogout = onLogout,
        onAccountSecurity = onAccountSecurity,
        onPrivacySettings = onPrivacySettings,
        onBlacklist = onBlacklist,
        onProfileClick = onMyProfile,
        onAbout = onAbout,
        onStorage = onStorageManagement,
        onSwitchAccount = onSwitchAccount,
        onAvatarClick = onMyQrCode,
        onFavorites = onFavorites,
        themeManager = themeManager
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
