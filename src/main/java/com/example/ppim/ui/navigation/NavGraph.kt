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
import com.example.ppim.ChangePhoneComposable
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
    val navController = rememberNavController()
    val callViewModel: CallViewModel = hiltViewModel()
    val requestCallPermissions = rememberCallPermissionGate()

    // In-App 横幅点击事件：打开横幅所属的会话
    LaunchedEffect(Unit) {
        InAppBannerManager.clickFlow.collect(InAppBannerClickCollector(accountManager, navController))
    }

    // 推送点击深链跳转
    LaunchedEffect(Unit) {
        // collectLatest cancels handling of the previous target when a new one arrives. The graph
        // is rebuilt for each account, so a target kept pending before login is replayed here.
        launch { replayLastPendingDeeplink(accountManager) }
        PushDeeplinkBus.clickFlow.collectLatest { target ->
            handlePushDeeplink(target, accountManager, callViewModel, navController, databaseProvider)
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
        // Every logout gets the same handling: Login becomes the only entry on the stack.
        accountManager.logoutEvent.collectLatest { message -> handleLogoutEvent(message, navController) }
    }

    // 监听账号切换事件
    LaunchedEffect(Unit) {
        L.d("AUTH: Started observing accountSwitchedEvent")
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

    CompositionLocalProvider(LocalConfigManager provides configManager) {
        Box {
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = enterAnim,
                exitTransition = exitAnim,
                popEnterTransition = popEnterAnim,
                popExitTransition = popExitAnim
            ) {
                // Sign-in: login, register, challenge, forgot password, feedback, account switch

                // The main shell and its tabs

                // Messaging: chat, search, details, forward, favorites

                // Friends and profiles

                // Groups

                // Posts
                composable(route = Screen.DynamicPostPublish.route) {
                    com.example.ppim.DynamicPostPublishComposable(navController)(this, it)
                }
                composable(route = Screen.DynamicPostInteractions.route) {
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
                    ChangePhoneComposable(navController, accountManager)(this, it)
                }

                // Calls
            }
            InAppMessageBannerHost(accountManager = accountManager, configManager = configManager)
            GlobalCallOverlay(model = callViewModel, requestCallPermissions = requestCallPermissions)
            PPToastHost()
            SnackbarHost(hostState = snackbarHostState)
        }
    }
}
