/*
 * Renders the chat destination from a navigation back-stack entry. Route arguments are checked
 * first, and any rejected value sends the user to the main screen with the whole back stack
 * cleared. For accepted arguments, a payload stored under a key derived from the request id is
 * resolved and decoded, clearSavedStateKey is run for that key, and the payload's title seed,
 * target message and highlight keyword are handed to ChatScreen. Navigation callbacks map onto
 * screen routes, and call clicks start a call in a composition-bound coroutine that obtains
 * permissions through the injected requestCallPermissions callback.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.ppim.data.local.AccountManager
import com.example.ppim.domain.navigation.ChatNavigationPayload
import com.example.ppim.domain.navigation.ChatNavigationPayloadCodec
import com.example.ppim.domain.navigation.NavigationRequestValidator
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.ChatScreen
import com.example.ppim.ui.viewmodel.CallViewModel

import kotlinx.coroutines.launch

internal class ChatRouteContent(
    private val navController: NavHostController,
    private val accountManager: AccountManager,
    private val callViewModel: CallViewModel,
    private val requestCallPermissions: (videoCall: Boolean, onDenied: () -> Unit, onGranted: () -> Unit) -> Unit
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing convId falls back to 0, which fails the positive check below, so an absent id
        // always leads to the redirect.
        val convId = backStackEntry.arguments?.getInt("convId") ?: 0
        val convType = backStackEntry.arguments?.getInt("convType") ?: -1
        val requestId = backStackEntry.arguments?.getString("requestId")
        if (
            convId <= 0 ||
            !NavigationRequestValidator.isValidConversationType(convType) ||
            !NavigationRequestValidator.isValidRequestId(requestId)
        ) {
            // Invalid route arguments: leave the chat screen
            LaunchedEffect(Unit) {
                navController.navigate(Screen.Main.route) {
                    // popUpTo(0) with inclusive removes every entry, so Main becomes the only
                    // destination and back cannot return to the rejected chat route.
                    popUpTo(0) { inclusive = true }
                }
            }
            // Returning skips ChatScreen, so nothing renders with rejected arguments while the
            // redirect runs.
            return
        }
        // requireNotNull throws if requestId is still null after the check and otherwise narrows
        // it to a non-null String.
        val validRequestId = requireNotNull(requestId)
        val payloadKey = ChatNavigationPayload.stateKey(validRequestId)
        val resolution = resolveNavigationPayload(
            navController,
            backStackEntry,
            payloadKey,
            ChatNavigationPayloadCodec::decode
        )
        // A missing payload gives a default ChatNavigationPayload, so the screen still opens,
        // using that object's default values.
        val payload = resolution.payload ?: ChatNavigationPayload()
        // Keyed by validRequestId, so the clear runs once per request id instead of on every
        // recomposition, and runs again only when the id changes.
        LaunchedEffect(validRequestId) {
            clearSavedStateKey(resolution, payloadKey)
        }
        // This scope is cancelled when the route leaves composition, which also cancels a call
        // start still in progress.
        val scope = rememberCoroutineScope()
        ChatScreen(
            conversationId = convId.toString(),
            conversationType = convType,
            titleSeed = payload.titleSeed,
            initialMessageId = payload.targetMessageId,
            initialKeyword = payload.highlightKeyword,
            onBack = { 
                navController.popBackStack() 
            },
            onNavigateToForwardDetails = { messageIds ->
                navController.navigate(Screen.ForwardMessage.createRoute(messageIds))
            },
            onNavigateToProfile = { payload ->
                navigateToUserProfile(navController, payload, accountManager.userId)
            },
            onNavigateToGroupDetail = { groupId ->
                navController.navigate(Screen.GroupDetail.createRoute(groupId))
            },
            onNavigateToChat = { id, type -> 
                navController.navigate(Screen.ChatDetail.createRoute(id, type))
            },
            onNavigateToMessageDetail = { msgId ->
                navController.navigate(Screen.MessageDetail.createRoute(msgId))
            },
            onCallClick = { callTypeValue, targetUserId, targetUserName, targetUserAvatar ->
                scope.launch {
                    // startCall gets a lambda that passes its argument and requestCallPermissions
                    // to awaitCallPermission, so the host that supplied the callback handles the
                    // permission prompt.
                    callViewModel.startCall(
                        targetUserId, targetUserName, targetUserAvatar, callTypeValue, { awaitCallPermission(requestCallPermissions, it) }
                    )
                }
            }
        )
    }
}
