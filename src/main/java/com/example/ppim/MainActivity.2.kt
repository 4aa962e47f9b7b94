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

/**
 * Returns a function that asks for the audio or video call permission set. onDenied and onGranted
 * are forwarded to the permission requester.
 */
@Composable
private fun rememberCallPermissionGate(): (
    isVideo: Boolean,
    onDenied: () -> Unit,
    onGranted: () -> Unit
) -> Unit {
    val context = LocalContext.current
    val permissionRequester = rememberPermissionRequester()
    // On Android 12+, BLUETOOTH_CONNECT is requested after the call permissions are granted.
    val btConnectLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { /* 授权结果不影响通话流程 */ }
    // Keyed on all three captured objects so the returned lambda is rebuilt if any of them
    // changes.
    return remember(permissionRequester, context, btConnectLauncher) {
        { isVideo, onDenied, onGranted ->
            val scene = if (isVideo) PermissionScene.CALL_VIDEO else PermissionScene.CALL_AUDIO
            permissionRequester.request(scene, onDenied) {
                // onGranted runs before the Bluetooth check, so the call never waits on that
                // dialog. The launcher ignores its result, so denying BLUETOOTH_CONNECT does not
                // stop the call.
                onGranted()
                // BLUETOOTH_CONNECT is only a runtime permission from API 31, so older versions
                // skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val hasBtConnect = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                        PackageManager.PERMISSION_GRANTED
                    if (!hasBtConnect) {
                        // 异步请求 BLUETOOTH_CONNECT，不阻塞通话流程
                        btConnectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                    }
                }
            }
        }
    }
}

/**
 * Suspends until the gate calls one of its callbacks: true when granted, false when denied. The
 * isActive checks skip a callback that fires after cancellation or after the other callback has
 * already resumed. If neither callback fires, it stays suspended until cancelled.
 */
private suspend fun awaitCallPermission(
    requestCallPermissions: (Boolean, () -> Unit, () -> Unit) -> Unit,
    needsCamera: Boolean
): Boolean = suspendCancellableCoroutine { continuation ->
    requestCallPermissions(
        needsCamera,
        {
            if (continuation.isActive) {
                continuation.resume(false)
            }
        },
        {
            if (continuation.isActive) {
                continuation.resume(true)
            }
        }
    )
}

/**
 * 只有当前 back stack entry 处于可安全交互的 RESUMED 状态时才执行 popBackStack。
 */
private fun NavHostController.popBackStackIfResumed() {
    // Does nothing when there is no entry or the entry is below RESUMED. A second back tap during
    // a transition then cannot pop two screens.
    val currentEntry = currentBackStackEntry ?: return
    if (currentEntry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        popBackStack()
    }
}

/**
 * 有返回栈时返回，否则导航到指定目的地并清空返回栈。
 */
private fun NavHostController.popBackStackOrNavigate(fallbackRoute: String) {
    // popBackStack() returns false when nothing was popped. The fallback then clears the whole
    // graph, so fallbackRoute becomes the only entry.
    if (!popBackStack()) {
        navigate(fallbackRoute) {
            popUpTo(graph.id) {
                inclusive = true
            }
        }
    }
}

/**
 * 个人主页跳转入口。
 * 仅当请求归属于当前账号且当前 entry 处于 RESUMED 状态时才跳转。
 */
private fun NavHostController.navigateToUserProfile(
    request: ProfileNavigationRequest,
    currentOwnerId: Int?
) {
    val ownerAccountId = request.ownerAccountId
    // A request is dropped silently when no account is current or it belongs to another account.
    // Requests raised under one account cannot open pages after a switch.
    if (currentOwnerId == null || currentOwnerId != ownerAccountId) {
        return
    }
    val currentEntry = currentBackStackEntry ?: return
    if (!currentEntry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        return
    }
    // Write the seed before navigate(). The profile screen looks it up on its previous entry under
    // a key built from the same requestId.
    request.seed?.let { seed ->
        currentEntry.savedStateHandle[ProfileNavigationRequest.seedStateKey(request.requestId)] =
            ProfileSeedCodec.encode(seed)
    }
    navigate(Screen.FriendProfile.createRoute(request))
}

/**
 * Suspends until the newest back stack entry is at least RESUMED. flatMapLatest drops the
 * lifecycle of any entry replaced in the meantime. It returns at once if the current entry is
 * already RESUMED, and never returns if no entry reaches RESUMED.
 */
private suspend fun NavHostController.awaitCurrentEntryResumed() {
    currentBackStackEntryFlow
        .flatMapLatest { entry -> entry.lifecycle.currentStateFlow }
        .first { state -> state.isAtLeast(Lifecycle.State.RESUMED) }
}

/**
 * payload is null when the key is missing on both entries or decode rejects the value.
 */
private class NavigationPayloadResolution<T>(
    val payload: T?,
    val previousBackStackEntry: NavBackStackEntry?
)

/**
 * 解析目的地私有 payload。
 * payload 可能写在上一个 entry 的 savedStateHandle 中，解析成功后复制到目的地 entry。
 */
private fun <T : Any> NavHostController.resolveNavigationPayload(
    destinationEntry: NavBackStackEntry,
    stateKey: String,
    decode: (String?) -> T?
): NavigationPayloadResolution<T> {
    /**
     * The previous entry is read once and also returned, so the caller sees the same entry the
     * payload came from.
     */
    val previousBackStackEntry = previousBackStackEntry
    val destinationEncodedPayload = destinationEntry.savedStateHandle.get<String>(stateKey)
    val previousEncodedPayload = previousBackStackEntry?.savedStateHandle?.get<String>(stateKey)
    /**
     * A value already on the destination entry wins over one on the previous entry.
     */
    val encodedPayload = destinationEncodedPayload ?: previousEncodedPayload
    val payload = decode(encodedPayload)
    /**
     * Copy only when decoding succeeded and the value came from the previous entry. The
     * destination then keeps its own copy and can still decode it after the previous entry is
     * gone. Example: on first composition the key exists only on the previous entry, so it is
     * decoded and copied; later calls find it on the destination first.
     */
    if (payload != null && destinationEncodedPayload == null && encodedPayload != null) {
        destinationEntry.savedStateHandle[stateKey] = encodedPayload
    }
    return NavigationPayloadResolution(payload, previousBackStackEntry)
}

private fun NavHostController.navigateWithPayload(
    route: String,
    stateKey: String,
    encodedPayload: String
): Boolean {
    val currentEntry = currentBackStackEntry ?: return false
    // Returns false without writing anything when there is no entry or it is not RESUMED. A tap
    // during a transition is dropped rather than queued.
    if (!currentEntry.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        return false
    }
    // The payload must be on the current entry before navigate(). The new destination reads it
    // from its previousBackStackEntry on first composition, keyed by requestId.
    currentEntry.savedStateHandle[stateKey] = encodedPayload
    val navigationFailure = runCatching { navigate(route) }.exceptionOrNull()
    if (navigationFailure != null) {
        // If navigate() throws, remove the key so no unused payload stays on this entry, then
        // report failure.
        currentEntry.savedStateHandle.remove<String>(stateKey)
        L.e("NAVIGATION: 页面跳转失败", navigationFailure)
        return false
    }
    return true
}

private fun NavHostController.navigateToChat(
    convId: String,
    convType: Int,
    titleSeed: String? = null,
    targetMessageId: String? = null,
    highlightKeyword: String? = null
): Boolean {
    // The conversation id and type are checked before any state is written. An invalid target
    // returns false and leaves the back stack unchanged.
    val normalizedConversationId = NavigationRequestValidator.parseConversationId(convId)
    if (normalizedConversationId == null || !NavigationRequestValidator.isValidConversationType(convType)) {
        L.w("NAVIGATION: 拒绝非法聊天目标 convType=$convType")
        return false
    }
    // createOrNull returns null for invalid locator values. The whole navigation is then refused
    // instead of opening the chat without them.
    val validatedPayload = ChatNavigationPayload.createOrNull(
        titleSeed = titleSeed,
        targetMessageId = targetMessageId,
        highlightKeyword = highlightKeyword
    )
    if (validatedPayload == null) {
        L.w("NAVIGATION: 拒绝非法聊天消息定位参数")
        return false
    }
    // A fresh requestId per navigation gives each payload its own key. Two stacked chat entries
    // therefore never read each other's payload.
    val requestId = NavigationRequestValidator.newRequestId()
    val stateKey = ChatNavigationPayload.stateKey(requestId)
    return navigateWithPayload(
        route = Screen.Chat.createRoute(normalizedConversationId, convType, requestId = requestId),
        stateKey = stateKey,
        encodedPayload = ChatNavigationPayloadCodec.encode(validatedPayload)
    )
}

private fun NavHostController.navigateToInConvSearch(
    convId: String,
    convType: Int,
    keyword: String
): Boolean {
    val normalizedConversationId = NavigationRequestValidator.parseConversationId(convId)
    if (normalizedConversationId == null || !NavigationRequestValidator.isValidConversationType(convType)) {
        L.w("NAVIGATION: 拒绝非法会话内搜索目标 convType=$convType")
        return false
    }
    val requestId = NavigationRequestValidator.newRequestId()
    val stateKey = InConvSearchNavigationPayload.stateKey(requestId)
    return navigateWithPayload(
        route = Screen.InConvSearch.createRoute(normalizedConversationId, convType, requestId),
        stateKey = stateKey,
        encodedPayload = InConvSearchNavigationPayloadCodec.encode(
            InConvSearchNavigationPayload(initialKeyword = keyword)
        )
    )
}

private fun NavHostController.navigateToChallengeVerify(
    challengeId: String,
    verifyMethods: List<String>,
    phoneHint: String,
    securityQuestions: List<SecurityQuestionBrief>
): Boolean {
    val payload = ChallengeNavigationPayload.createOrNull(
        challengeId = challengeId,
        verifyMethods = verifyMethods,
        phoneHint = phoneHint,
        securityQuestions = securityQuestions.map { question ->
            ChallengeQuestionPayload(
                sortOrder = question.sort_order,
                question = question.question,
                hint = question.hint
            )
        }
    )
    // An invalid challenge payload both shows an error toast and returns false. No page is opened.
    if (payload == null) {
        L.w("NAVIGATION: Challenge payload 校验失败")
        PPToastManager.showError("验证信息已失效，请重新登录")
        return false
    }
    val requestId = NavigationRequestValidator.newRequestId()
    val stateKey = ChallengeNavigationPayload.stateKey(requestId)
    return navigateWithPayload(
        route = Screen.ChallengeVerify.createRoute(requestId),
        stateKey = stateKey,
        encodedPayload = ChallengeNavigationPayloadCodec.encode(payload)
    )
}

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

        // 账户安全页面
        composable(route = Screen.AccountSecurity.route) {
            accountSecurityRoute(navController)
        }

        // 隐私设置页面
        composable(route = Screen.PrivacySettings.route) {
            privacySettingsRoute(navController)
        }

        // 关于页面
        composable(route = Screen.About.route) {
            aboutRoute(navController)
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

        composable(route = com.example.ppim.ui.Screen.StorageManagement.route) {
            storageManagementRoute(navController)
        }

        composable(route = Screen.QrScanner.route) {
            qrScannerRoute(navController, accountManager)
        }

        composable(route = Screen.MyQrCode.route) {
            myQrCodeRoute(navController)
        }

        composable(route = Screen.BindPhone.route) {
            bindPhoneRoute(navController)
        }

        composable(route = Screen.ChangePhone.route) {
            changePhoneRoute(navController, accountManager)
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

        composable(route = Screen.DynamicPostPublish.route) {
            dynamicPostPublishRoute(navController)
        }

        composable(
            route = Screen.DynamicPostDetail.route,
            arguments = listOf(
                navArgument("dynamicPostId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            dynamicPostDetailRoute(navController, accountManager, backStackEntry)
        }

        composable(route = Screen.DynamicPostInteractions.route) {
            dynamicPostInteractionsRoute(navController, accountManager)
        }

        // userId here is a Long, unlike the Int user ids in other routes.
        composable(
            route = Screen.UserDynamicPosts.route,
            arguments = listOf(
                navArgument("userId") { type = NavType.LongType }
            )
        ) { backStackEntry ->
            userDynamicPostsRoute(navController, accountManager, backStackEntry)
        }
    }
}
