/*
 * Holds one NavController, one CallViewModel and one call permission gate for the whole app and
 * shares them between the global collectors, the destinations and the overlays. Four
 * LaunchedEffect(Unit) blocks start when the graph enters composition and run until it leaves.
 * They handle banner clicks, push deeplinks (including a replay of a pending one), logout and
 * account switches, and the helpers they call navigate on the shared controller. The start route
 * depends only on whether a token exists. Most destinations build a route object from
 * navController and other dependencies, then call it with the animation scope and back stack
 * entry.
 */
package com.example.ppim.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.ppim.AccountSwitchCollector
import com.example.ppim.AccountSwitchEntryContent
import com.example.ppim.ChangePhoneComposable
import com.example.ppim.ChatDetailComposable
import com.example.ppim.ChatRouteContent
import com.example.ppim.ConvSearchDestination
import com.example.ppim.FavoriteDetailComposable
import com.example.ppim.FavoriteListComposable
import com.example.ppim.ForwardMessageDestination
import com.example.ppim.MessageDetailRouteContent
import com.example.ppim.ChallengeVerifyDestination
import com.example.ppim.ForgotPasswordByQuestionComposable
import com.example.ppim.ForgotPasswordRoute
import com.example.ppim.LoginDestination
import com.example.ppim.MainEntryContent
import com.example.ppim.PreLoginFeedbackDestination
import com.example.ppim.RegisterComposable
import com.example.ppim.DynamicPostInteractionsContent
import com.example.ppim.UserDynamicPostsContent
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.ThemeManager
import com.example.ppim.InAppBannerClickCollector
import com.example.ppim.handleLogoutEvent
import com.example.ppim.handlePushDeeplink
import com.example.ppim.push.PushDeeplinkBus
import com.example.ppim.replayLastPendingDeeplink
import com.example.ppim.ui.components.InAppBannerManager
import com.example.ppim.ui.screen.GlobalCallOverlay
import kotlinx.coroutines.launch
import com.example.ppim.rememberCallPermissionGate
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.InAppMessageBannerHost
import com.example.ppim.ui.components.PPToastHost
import com.example.ppim.ui.screen.LocalConfigManager
import com.example.ppim.ui.viewmodel.CallViewModel
import com.example.ppim.util.L
import kotlinx.coroutines.flow.collectLatest

/**
 * The app's navigation graph: the NavHost with its transitions, the global collectors (logout,
 * account switch, in-app banner, push deeplinks), the call permission gate, and the hosts that
 * draw toasts and banners above every screen.
 */
@Composable
fun NavGraph(
    snackbarHostState: SnackbarHostState,
    accountManager: AccountManager,
    themeManager: ThemeManager,
    databaseProvider: DatabaseProvider,
    configManager: ConfigManager,
    animatedVisibilityScope: AnimatedVisibilityScope?
) {
    // Every collector and destination below uses this one controller, so a banner click or a
    // deeplink changes the same back stack that the screens use.
    val navController = rememberNavController()
    // Taken outside any destination, so it is not scoped to a back stack entry; the Chat route,
    // the deeplink handler and GlobalCallOverlay all see the same call state.
    val callViewModel: CallViewModel = hiltViewModel()
    // One gate is passed to both the Chat route and the call overlay.
    val requestCallPermissions = rememberCallPermissionGate()

    // In-App 横幅点击事件：打开横幅所属的会话
    LaunchedEffect(Unit) {
        // With the Unit key the collector is created once and holds the accountManager and
        // navController of the first composition; it is not rebuilt on recomposition.
        InAppBannerManager.clickFlow.collect(InAppBannerClickCollector(accountManager, navController))
    }

    // 推送点击深链跳转
    LaunchedEffect(Unit) {
        // collectLatest cancels handling of the previous target when a new one arrives. The graph
        // is rebuilt for each account, so a target kept pending before login is replayed here.
        launch { replayLastPendingDeeplink(accountManager) }
        // The replay runs in its own child coroutine so it does not hold up the collection that
        // follows. handlePushDeeplink is also given callViewModel and databaseProvider as well as
        // the controller.
        PushDeeplinkBus.clickFlow.collectLatest { target ->
            handlePushDeeplink(target, accountManager, callViewModel, navController, databaseProvider)
        }
    }

    // 检查是否已登录
    val startDestination = if (accountManager.token != null) {
        // Any non-null token starts the app at Main; a null token starts it at Login.
        Screen.Main.route
    } else {
        Screen.Login.route
    }

    // 监听全局登出事件
    LaunchedEffect(Unit) {
        // Logged once each time the effect starts, that is, each time the graph enters
        // composition.
        L.d("AUTH: Started observing logout events")
        // Every logout gets the same handling: Login becomes the only entry on the stack.
        accountManager.logoutEvent.collectLatest { message -> handleLogoutEvent(message, navController) }
    }

    // 监听账号切换事件
    LaunchedEffect(Unit) {
        L.d("AUTH: Started observing accountSwitchedEvent")
        // Uses collect, not collectLatest, so each switch event is handled in full before the next
        // one is taken.
        accountManager.accountSwitchedEvent.collect(AccountSwitchCollector(accountManager, navController))
    }

    // 统一的页面切换动画：左右滑动，时长 300ms
    val enterAnim: androidx.compose.animation.AnimatedContentTransitionScope<androidx.navigation.NavBackStackEntry>.() -> androidx.compose.animation.EnterTransition = {
        androidx.compose.animation.slideInHorizontally(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 300
            ),
            initialOffsetX = { it }  // 从右边100%位置向左滑入
        )
    }
    // All four transitions last 300 ms. Forward moves slide the new screen in from the right and
    // the old one out to the left, and pops mirror this.
    val exitAnim: androidx.compose.animation.AnimatedContentTransitionScope<androidx.navigation.NavBackStackEntry>.() -> androidx.compose.animation.ExitTransition = {
        androidx.compose.animation.slideOutHorizontally(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 300
            ),
            targetOffsetX = { -it }  // Left side - move left off screen
        )
    }
    // it is the full container width, so -it places the screen one width to the left. On a screen
    // 1080 px wide, it starts at x = -1080 and slides to 0.
    val popEnterAnim: androidx.compose.animation.AnimatedContentTransitionScope<androidx.navigation.NavBackStackEntry>.() -> androidx.compose.animation.EnterTransition = {
        androidx.compose.animation.slideInHorizontally(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 300
            ),
            initialOffsetX = { -it }  // Left side - return from left
        )
    }
    // Mirror of popEnter: the leaving screen moves from 0 to +width, off the right edge.
    val popExitAnim: androidx.compose.animation.AnimatedContentTransitionScope<androidx.navigation.NavBackStackEntry>.() -> androidx.compose.animation.ExitTransition = {
        androidx.compose.animation.slideOutHorizontally(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 300
            ),
            targetOffsetX = { it }  // Return to right side
        )
    }

    // Any destination or overlay inside can read configManager from LocalConfigManager without it
    // being passed in.
    CompositionLocalProvider(LocalConfigManager provides configManager) {
        // Box draws its children in order, so the NavHost is at the bottom, and the banner, call
        // overlay, toast host and snackbar host each draw above the ones before them.
        Box {
            // No destination passes its own transitions, so these four apply to every screen in
            // the graph.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = enterAnim,
                exitTransition = exitAnim,
                popEnterTransition = popEnterAnim,
                popExitTransition = popExitAnim
            ) {
                // Sign-in: login, register, challenge, forgot password, feedback, account switch
                // 登录页面
                composable(route = Screen.Login.route) {
                    // Login is called directly with the entry, navController and accountManager,
                    // instead of being built first and then invoked.
                    LoginDestination(it, navController, accountManager)
                }

                composable(route = Screen.Register.route) {
                    // The route object is built from navController and then called with the
                    // AnimatedContentScope (this) and the back stack entry.
                    RegisterComposable(navController)(this, it)
                }

                composable(route = Screen.PreLoginFeedback.route) {
                    // This destination is called through an explicit Content method rather than
                    // through invoke.
                    PreLoginFeedbackDestination(navController).Content(this, it)
                }

                composable(route = Screen.ForgotPassword.route) {
                    // Called through with, so invoke resolves with the route object as its
                    // receiver and only the entry is passed.
                    with(ForgotPasswordRoute(navController)) { invoke(it) }
                }

                composable(route = Screen.ForgotPasswordByQuestion.route) {
                    with(ForgotPasswordByQuestionComposable(navController)) { invoke(it) }
                }

                // Only the requestId travels in the route. The challenge data itself is passed through
                // savedStateHandle under a key built from it.
                composable(
                    route = Screen.ChallengeVerify.route,
                    arguments = listOf(
                        navArgument("requestId") { type = NavType.StringType }
                    )
                ) { entry ->
                    with(ChallengeVerifyDestination(navController)) { Content(entry) }
                }

                composable(route = Screen.AccountSwitch.route) {
                    // The switch event itself is handled by AccountSwitchCollector above; this
                    // screen gets only navController.
                    AccountSwitchEntryContent(navController)(this, it)
                }

                // The main shell and its tabs
                composable(route = Screen.Main.route) {
                    // Main is the only destination that receives themeManager.
                    MainEntryContent(accountManager, navController, themeManager)(this, it)
                }

                // Messaging: chat, search, details, forward, favorites
                composable(
                    route = Screen.Chat.route,
                    arguments = listOf(
                        navArgument("convId") { type = NavType.IntType },
                        navArgument("convType") { type = NavType.IntType },
                        navArgument("requestId") { type = NavType.StringType }
                    )
                ) { backStackEntry ->
                    ChatRouteContent(navController, accountManager, callViewModel, requestCallPermissions)(this, backStackEntry)
                }

                // ChatDetail has no requestId argument, unlike Chat and InConvSearch.
                composable(
                    route = Screen.ChatDetail.route,
                    arguments = listOf(
                        navArgument("convId") { type = NavType.StringType },
                        navArgument("convType") { type = NavType.IntType }
                    )
                ) { ChatDetailComposable(navController)(this, it) }

                // convId is typed Int here and for Chat, but String for ChatDetail. Routes built for these
                // screens must match each declared type.
                composable(
                    route = Screen.InConvSearch.route,
                    arguments = listOf(
                        navArgument("convId") { type = NavType.IntType },
                        navArgument("convType") { type = NavType.IntType },
                        navArgument("requestId") { type = NavType.StringType }
                    )
                ) { ConvSearchDestination(navController)(this, it) }

                // messageId is a String here, while convId in Chat is an Int.
                composable(
                    route = Screen.MessageDetail.route,
                    arguments = listOf(navArgument("messageId") { type = NavType.StringType })
                ) { MessageDetailRouteContent(navController)(this, it) }

                // All the selected ids travel in this one string argument.
                composable(
                    route = Screen.ForwardMessage.route,
                    arguments = listOf(navArgument("messageIds") { type = NavType.StringType })
                ) { ForwardMessageDestination(navController)(this, it) }

                // No arguments, so the route string alone opens the list.
                composable(route = Screen.Favorites.route) { FavoriteListComposable(navController)(this, it) }

                composable(
                    route = Screen.FavoriteDetail.route,
                    arguments = listOf(navArgument("favoriteId") { type = NavType.StringType })
                ) { FavoriteDetailComposable(navController)(this, it) }

                // Friends and profiles
                composable(route = Screen.EditProfile.route) {
                    // From here on most destinations are referenced by fully qualified name
                    // instead of an import; the calls work the same way.
                    com.example.ppim.EditProfileDestination(navController)(this, it)
                }

                composable(
                    route = Screen.NewFriends.route,
                    arguments = listOf(
                        navArgument("initialTab") {
                            type = NavType.IntType
                            // A route without initialTab opens tab 0.
                            defaultValue = 0
                        }
                    )
                ) { backStackEntry ->
                    com.example.ppim.NewFriendsDestination(navController).Content(this, backStackEntry)
                }

                composable(route = Screen.Blacklist.route) {
                    com.example.ppim.BlacklistDestination(navController).Content(this, it)
                }

                // AddFriend is one of the destinations that also receives accountManager.
                composable(route = Screen.AddFriend.route) {
                    com.example.ppim.AddFriendDestination(navController, accountManager).Content(this, it)
                }

                // Only groupId and relationship declare defaults; ownerAccountId, userId, origin
                // and requestId have no default and no nullable flag.
                composable(
                    route = Screen.FriendProfile.route,
                    arguments = listOf(
                        navArgument("ownerAccountId") { type = NavType.IntType },
                        navArgument("userId") { type = NavType.IntType },
                        navArgument("origin") { type = NavType.StringType },
                        navArgument("requestId") { type = NavType.StringType },
                        navArgument("groupId") {
                            type = NavType.IntType
                            // groupId is -1 when the route does not supply it.
                            defaultValue = -1
                        },
                        navArgument("relationship") {
                            type = NavType.StringType
                            // relationship falls back to the UNKNOWN wire value when absent.
                            defaultValue = com.example.ppim.domain.profile.RelationshipState.UNKNOWN.wireValue
                        }
                    )
                ) { backStackEntry ->
                    com.example.ppim.UserProfileDestination(navController).Content(this, backStackEntry)
                }

                composable(route = Screen.QrScanner.route) {
                    com.example.ppim.QrScannerDestination(navController, accountManager)(this, it)
                }

                composable(route = Screen.MyQrCode.route) {
                    com.example.ppim.MyQrCodeDestination(navController)(this, it)
                }

                // Groups
                composable(route = Screen.Groups.route) {
                    // The group routes are called through with, like the forgot-password routes,
                    // and are passed only the entry.
                    with(com.example.ppim.GroupsRoute(navController)) { invoke(it) }
                }
                composable(route = Screen.CreateGroup.route) {
                    with(com.example.ppim.CreateGroupRoute(navController)) { invoke(it) }
                }
                // groupId is a String across the group screens, while FriendProfile declares its
                // groupId as an Int.
                composable(
                    route = Screen.GroupDetail.route,
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType })
                ) {
                    // The detail and members routes also receive accountManager, unlike the other
                    // group routes.
                    with(com.example.ppim.GroupDetailRoute(navController, accountManager)) { invoke(it) }
                }
                composable(
                    route = Screen.GroupSettings.route,
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType })
                ) {
                    with(com.example.ppim.GroupSettingsComposable(navController)) { invoke(it) }
                }
                composable(
                    route = Screen.GroupMembers.route,
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType })
                ) {
                    with(com.example.ppim.GroupMembersComposable(navController, accountManager)) { invoke(it) }
                }
                composable(
                    route = Screen.GroupNotices.route,
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType })
                ) {
                    with(com.example.ppim.GroupNoticesComposable(navController)) { invoke(it) }
                }
                composable(
                    route = Screen.CreateNotice.route,
                    arguments = listOf(
                        navArgument("groupId") { type = NavType.StringType },
                        navArgument("noticeId") {
                            type = NavType.StringType
                            // nullable = true is required for a String argument to accept the null
                            // default below.
                            nullable = true
                            // noticeId may be omitted and then arrives as null.
                            defaultValue = null
                        }
                    )
                ) {
                    with(com.example.ppim.CreateNoticeComposable(navController)) { invoke(it) }
                }
                composable(
                    route = Screen.GroupPolicy.route,
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType })
                ) {
                    with(com.example.ppim.GroupPolicyComposable(navController)) { invoke(it) }
                }
                composable(
                    route = Screen.InviteToGroup.route,
                    arguments = listOf(navArgument("groupId") { type = NavType.StringType })
                ) {
                    // InviteToGroup takes groupId but is called with the animation scope, unlike
                    // the other group routes.
                    com.example.ppim.InviteToGroupDestination(navController)(this, it)
                }
                composable(route = Screen.GroupRequests.route) {
                    // GroupRequests and SearchPublicGroup declare no groupId argument.
                    com.example.ppim.GroupRequestsDestination(navController)(this, it)
                }
                composable(route = Screen.SearchPublicGroup.route) {
                    com.example.ppim.SearchPublicGroupDestination(navController)(this, it)
                }

                // Posts
                composable(route = Screen.DynamicPostPublish.route) {
                    com.example.ppim.DynamicPostPublishComposable(navController)(this, it)
                }
                composable(
                    route = Screen.DynamicPostDetail.route,
                    arguments = listOf(navArgument("dynamicPostId") { type = NavType.StringType })
                ) {
                    com.example.ppim.DynamicPostDetailComposable(navController, accountManager)(this, it)
                }
                composable(route = Screen.DynamicPostInteractions.route) {
                    // These two post routes are plain calls with the entry first; they receive no
                    // animation scope.
                    DynamicPostInteractionsContent(it, navController, accountManager)
                }
                // userId here is a Long, unlike the Int user ids in other routes.
                composable(
                    route = Screen.UserDynamicPosts.route,
                    arguments = listOf(navArgument("userId") { type = NavType.LongType })
                ) {
                    UserDynamicPostsContent(it, navController, accountManager)
                }

                // Settings and account
                composable(route = Screen.AccountSecurity.route) {
                    // The settings routes take no arguments and are called with the animation
                    // scope and the entry.
                    com.example.ppim.AccountSecurityDestination(navController)(this, it)
                }
                // 隐私设置页面
                composable(route = Screen.PrivacySettings.route) {
                    com.example.ppim.PrivacySettingsDestination(navController)(this, it)
                }
                // 关于页面
                composable(route = Screen.About.route) {
                    com.example.ppim.AboutDestination(navController)(this, it)
                }
                composable(route = Screen.StorageManagement.route) {
                    com.example.ppim.StorageManagementDestination(navController)(this, it)
                }
                composable(route = Screen.BindPhone.route) {
                    com.example.ppim.BindPhoneDestination(navController)(this, it)
                }
                composable(route = Screen.ChangePhone.route) {
                    // ChangePhone also receives accountManager, unlike BindPhone.
                    ChangePhoneComposable(navController, accountManager)(this, it)
                }

                // Calls
            }
            // Drawn above every destination. It gets accountManager and configManager directly as
            // parameters, not through LocalConfigManager.
            InAppMessageBannerHost(accountManager = accountManager, configManager = configManager)
            // Shares callViewModel and the permission gate with the Chat route, so a call started
            // from chat or from a push deeplink shows here above any screen.
            GlobalCallOverlay(model = callViewModel, requestCallPermissions = requestCallPermissions)
            // Drawn above the call overlay, so toasts stay visible during a call.
            PPToastHost()
            // Last in the Box, so snackbars draw above everything else; the caller owns the host
            // state.
            SnackbarHost(hostState = snackbarHostState)
        }
    }
}
