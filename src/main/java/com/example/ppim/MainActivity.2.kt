package com.example.ppim

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.DatabaseProvider
import com.example.ppim.data.local.ThemeManager
import com.example.ppim.data.remote.dto.SecurityQuestionBrief
import com.example.ppim.domain.navigation.ChallengeNavigationPayload
import com.example.ppim.domain.navigation.ChallengeNavigationPayloadCodec
import com.example.ppim.domain.navigation.ChallengeQuestionPayload
import com.example.ppim.domain.navigation.ChatNavigationPayload
import com.example.ppim.domain.navigation.ChatNavigationPayloadCodec
import com.example.ppim.domain.navigation.InConvSearchNavigationPayload
import com.example.ppim.domain.navigation.InConvSearchNavigationPayloadCodec
import com.example.ppim.domain.navigation.NavigationRequestValidator
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileSeedCodec
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.push.PushDeeplinkBus
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.InAppBannerManager
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PermissionScene
import com.example.ppim.ui.components.rememberPermissionRequester
import com.example.ppim.ui.viewmodel.CallViewModel
import com.example.ppim.util.L
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * How long a DM push waits for its conversation to appear locally before giving up, in
 * milliseconds (30 s).
 */
private const val PUSH_CONVERSATION_WAIT_TIMEOUT_MS = 30_000L

@Composable
fun AppNavigation(
    accountManager: AccountManager,
    themeManager: ThemeManager,
    callViewModel: CallViewModel,
    requestCallPermissions: (isVideo: Boolean, onDenied: () -> Unit, onGranted: () -> Unit) -> Unit,
    databaseProvider: DatabaseProvider
) {
    val navController = rememberNavController()
    // In-App 横幅点击事件：根据 site 进行路由跳转
    LaunchedEffect(Unit) {
        // Only "profile" yields a route here. "chat" navigates itself and returns null, so the
        // generic navigate and login replay below never run for it.
        InAppBannerManager.clickFlow.collect { click ->
            val route = when (click.site) {
                "profile" -> Screen.EditProfile.route
                "chat" -> {
                    val convId = accountManager.activeConversationId
                    if (convId != null) {
                        // 聊天跳转由 navigateToChat 完成，不走通用 route
                        if (!navController.navigateToChat(convId.toString(), convType = 1)) {
                            L.w("NAVIGATION: In-App 横幅跳转已拒绝，不能继续重放登录前记录")
                        }
                        null
                    } else {
                        null
                    }
                }
                else -> null
            }
            if (route != null) {
                // 未登录时把 route 记录到登录页 entry，登录后重放
                val loggedIn = accountManager.token != null && accountManager.currentAccountId != null
                if (loggedIn) {
                    navController.navigate(route)
                } else {
                    // getBackStackEntry throws when Login is not on the back stack. The fallback
                    // is the current entry, which may be null, and then nothing is recorded.
                    val loginEntry = try {
                        navController.getBackStackEntry(Screen.Login.route)
                    } catch (_: Exception) {
                        navController.currentBackStackEntry
                    }
                    // The key string must match the one the login screen reads when it replays the
                    // route.
                    loginEntry?.savedStateHandle?.set("pendingInAppRoute", route)
                }
            }
        }
    }

    // 推送点击深链跳转
    LaunchedEffect(Unit) {
        // collectLatest cancels handling of the previous event when a new one arrives, but only up
        // to its own suspension points.
        PushDeeplinkBus.clickFlow.collectLatest { event ->
            val loggedIn = accountManager.token != null && accountManager.currentAccountId != null
            L.d(
                "PUSH_DEEPLINK: clicked type=${event.type} refId=${event.referenceId} loggedIn=$loggedIn"
            )

            if (!loggedIn) {
                // 未登录：把推送信息记录到登录页 entry，登录后重放
                val loginEntry = try {
                    navController.getBackStackEntry(Screen.Login.route)
                } catch (_: Exception) {
                    navController.currentBackStackEntry
                }
                // pendingPushType is recorded for every event type. The conversation reference and
                // auth site are only recorded for a DM with a non-null referenceId.
                loginEntry?.savedStateHandle?.set("pendingPushType", event.type)
                if (event.type == "friend_new_dm") {
                    // 私信：记录 referenceId，登录后再定位会话
                    val authSite = "push_unlogged"
                    if (event.referenceId != null) {
                        loginEntry?.savedStateHandle?.set("pendingConversationReferenceId", event.referenceId)
                        loginEntry?.savedStateHandle?.set("pendingPushAuthSite", authSite)
                    }
                }
                return@collectLatest
            }

            // 已登录：按事件类型跳转
            when (event.type) {
                "friend_new" -> navController.navigate(Screen.NewFriends.route)
                "group_join_request" -> navController.navigate(Screen.GroupRequests.route)
                "group_join_result" -> {
                    // 结果统一进群申请管理列表
                    navController.navigate(Screen.GroupRequests.route)
                }
                "friend_new_dm" -> {
                    val id = event.referenceId
                    L.d("PUSH_DEEPLINK: friend_new_dm navigate referenceId=$id")
                    if (id != null) {
                        // 先记录 pending 并触发同步，等会话落库后再跳转
                        val authSite = "push_logged"
                        // The pending reference is recorded before the sync starts, so it exists
                        // even if the wait below times out.
                        accountManager.setPendingConversationReference(id, authSite = authSite)
                        PushSyncCoordinator.requestSync(reason = "push_dm", delayMs = 0L, referenceId = id, site = authSite)
                        // 等待会话落库（最多 30s）：找到即跳转聊天页；超时不跳转、保留 pending
                        launch {
                            waitConversationIdByReferenceId(
                                referenceId = id,
                                databaseProvider = databaseProvider,
                                timeoutMs = PUSH_CONVERSATION_WAIT_TIMEOUT_MS
                            )
                                ?.let { convId ->
                                    accountManager.clearPendingConversationReference()
                                    // Pop one screen, or reset to Main when nothing can be popped,
                                    // before opening the chat, so the chat opens from the screen
                                    // below the one shown.
                                    navController.popBackStackOrNavigate(Screen.Main.route)
                                    navController.navigateToChat(
                                        convId.toString(),
                                        convType = 1,
                                        titleSeed = null
                                    )
                                }
                                ?: L.w("PUSH_DEEPLINK: 30s 内未找到 referenceId 对应会话，pending 保留待重试")
                        }
                    }
                }
                "doc_share" -> {
                    navController.navigate(Screen.AccountSecurity.route)
                }
                else -> { /* no-op */ }
            }
        }
    }

    // 检查是否已登录
    val startDestination = if (accountManager.token != null) {
        Screen.Main.route
    } else {
        Screen.Login.route
    }

    // 监听全局登出事件
    LaunchedEffect(Unit) {
        L.d("AUTH: Started observing logout events")
        // Every logout mode gets the same handling: Login becomes the only entry on the stack.
        accountManager.logoutEvent.collectLatest { mode ->
            navController.navigate(Screen.Login.route) {
                popUpTo(navController.graph.id) { inclusive = true }
            }
        }
    }

    // 监听账号切换事件
    LaunchedEffect(Unit) {
        L.d("AUTH: Started observing accountSwitchedEvent")
        accountManager.accountSwitchedEvent.collect { event ->
            L.d("AUTH: Received accountSwitchedEvent, isColdStart=${event.isColdStart}")
            // If this is a cold start, we need to navigate to the main screen.
            if (event.isColdStart) {
                val currentAccountId = accountManager.currentAccountId
                if (currentAccountId == null) {
                    accountManager.logout(AccountManager.LogoutMode.MANUAL)
                    return@collect
                }
                navController.navigate(Screen.Main.route) {
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }
        }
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
    val popEnterAnim: androidx.compose.animation.AnimatedContentTransitionScope<androidx.navigation.NavBackStackEntry>.() -> androidx.compose.animation.EnterTransition = {
        androidx.compose.animation.slideInHorizontally(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 300
            ),
            initialOffsetX = { -it }  // Left side - return from left
        )
    }
    val popExitAnim: androidx.compose.animation.AnimatedContentTransitionScope<androidx.navigation.NavBackStackEntry>.() -> androidx.compose.animation.ExitTransition = {
        androidx.compose.animation.slideOutHorizontally(
            animationSpec = androidx.compose.animation.core.tween(
                durationMillis = 300
            ),
            targetOffsetX = { it }  // Return to right side
        )
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = enterAnim,
        exitTransition = exitAnim,
        popEnterTransition = popEnterAnim,
        popExitTransition = popExitAnim
    ) {
        // 登录页面
        composable(route = Screen.Login.route) {
            loginRoute(navController, accountManager)
        }

        composable(route = Screen.Register.route) {
            registerRoute(navController)
        }

        composable(route = Screen.PreLoginFeedback.route) {
            preLoginFeedbackRoute(navController)
        }

        composable(route = Screen.ForgotPassword.route) {
            forgotPasswordRoute(navController)
        }

        composable(route = Screen.ForgotPasswordByQuestion.route) {
            forgotPasswordByQuestionRoute(navController)
        }

        // Only the requestId travels in the route. The challenge data itself is passed through
        // savedStateHandle under a key built from it.
        composable(
            route = Screen.ChallengeVerify.route,
            arguments = listOf(
                navArgument("requestId") { type = NavType.StringType }
            )
        ) { entry ->
            challengeVerifyRoute(navController, entry)
        }

        // 主页面
        composable(route = Screen.Main.route) {
            mainRoute(accountManager, navController, themeManager)
        }

        composable(route = Screen.AccountSwitch.route) {
            accountSwitchRoute(navController)
        }

        // 聊天页面
        composable(
            route = Screen.Chat.route,
            arguments = listOf(
                navArgument("convId") { type = NavType.IntType },
                navArgument("convType") { type = NavType.IntType },
                navArgument("requestId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            chatRoute(
                navController = navController,
                accountManager = accountManager,
                callViewModel = callViewModel,
                requestCallPermissions = requestCallPermissions,
                backStackEntry = backStackEntry
            )
        }

        composable(
            route = Screen.MessageDetail.route,
            arguments = listOf(navArgument("messageId") { type = NavType.StringType })
        ) { backStackEntry ->
            messageDetailRoute(navController, backStackEntry)
        }

        // 聊天详情设置页面
        composable(
            route = Screen.ChatDetail.route,
            arguments = listOf(
                navArgument("convId") { type = NavType.StringType },
                navArgument("convType") { type = NavType.IntType }
            )
        ) { backStackEntry ->
            chatDetailRoute(navController, backStackEntry)
        }

        // convId is typed Int here and for Chat, but String for ChatDetail. Routes built for these
        // screens must match each declared type.
        composable(
            route = Screen.InConvSearch.route,
            arguments = listOf(
                navArgument("convId") { type = NavType.IntType },
                navArgument("convType") { type = NavType.IntType },
                navArgument("requestId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            inConvSearchRoute(navController, backStackEntry)
        }

        composable(route = Screen.EditProfile.route) {
            editProfileRoute(navController)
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
            newFriendsRoute(navController, backStackEntry)
        }

        composable(route = Screen.Blacklist.route) {
            blacklistRoute(navController)
        }

        composable(route = Screen.AddFriend.route) {
            addFriendRoute(navController, accountManager)
        }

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
                    defaultValue = RelationshipState.UNKNOWN.wireValue
                }
            )
        ) { backStackEntry ->
            friendProfileRoute(navController, backStackEntry)
        }

        composable(route = Screen.Groups.route) {
            groupsRoute(navController)
        }

        composable(
            route = Screen.GroupDetail.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            groupDetailRoute(navController, accountManager, backStackEntry)
        }

        composable(
            route = Screen.CreateGroup.route
        ) {
            createGroupRoute(navController)
        }

        composable(
            route = Screen.GroupMembers.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            groupMembersRoute(navController, accountManager, backStackEntry)
        }

        composable(
            route = Screen.GroupNotices.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            groupNoticesRoute(navController, backStackEntry)
        }

        composable(
            route = Screen.CreateNotice.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType },
                navArgument("noticeId") {
                    type = NavType.StringType
                    nullable = true
                    // noticeId may be omitted and then arrives as null.
                    defaultValue = null
                }
            )
        ) { backStackEntry ->
            createNoticeRoute(navController, backStackEntry)
        }

        composable(
            route = Screen.GroupSettings.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            groupSettingsRoute(navController, backStackEntry)
        }

        composable(
            route = Screen.GroupPolicy.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            groupPolicyRoute(navController, backStackEntry)
        }

        composable(
            route = Screen.InviteToGroup.route,
            arguments = listOf(
                navArgument("groupId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            inviteToGroupRoute(navController, backStackEntry)
        }

        composable(route = Screen.GroupRequests.route) {
            groupRequestsRoute(navController)
        }

        composable(
            route = Screen.SearchPublicGroup.route
        ) {
            searchPublicGroupRoute(navController)
        }

        composable(
            route = Screen.ForwardMessage.route,
            arguments = listOf(
                navArgument("messageIds") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            forwardMessageRoute(navController, backStackEntry)
        }

        composable(route = Screen.QrScanner.route) {
            qrScannerRoute(navController, accountManager)
        }

        composable(route = Screen.MyQrCode.route) {
            myQrCodeRoute(navController)
        }

        composable(route = Screen.Favorites.route) {
            favoritesRoute(navController)
        }

        composable(
            route = Screen.FavoriteDetail.route,
            arguments = listOf(
                navArgument("favoriteId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            favoriteDetailRoute(navController, backStackEntry)
        }
    }
}
