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

        composable(
            route = Screen.DynamicPostDetail.route,
            arguments = listOf(
                navArgument("dynamicPostId") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            dynamicPostDetailRoute(navController, accountManager, backStackEntry)
        }
    }
}
