/*
 * Connects the group-detail destination to navigation. invoke reads the groupId argument from the
 * back stack entry, builds remembered callbacks, and passes them with the id to GroupDetailScreen.
 * Most callbacks push another group destination from the id the screen supplies, chat and profile
 * go through package-level helpers, and back pops the stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.GroupDetailScreen

internal class GroupDetailRoute(
    private val navController: NavHostController,
    private val accountManager: AccountManager,
) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or key yields an empty id instead of null, so
        // GroupDetailScreen always receives a String.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onNavigateToChat: (String, Int, String) -> Unit = remember(navController) { { convId: String, persisted: Int, title: String ->
            navigateToChat(navController, convId, persisted, title)
        } }
        val onNavigateToMembers = remember(navController) { { gId: String ->
            navController.navigate(Screen.GroupMembers.createRoute(gId))
        } }
        // accountManager.userId is read when the callback fires, not when it is remembered, so the
        // user id current at click time is passed. accountManager is a key, so a new instance
        // rebuilds the lambda.
        val onNavigateToProfile = remember(navController, accountManager) { { request: ProfileNavigationRequest ->
            navigateToUserProfile(navController, request, accountManager.userId)
        } }
        val onNavigateToNotices = remember(navController) { { gId: String ->
            navController.navigate(Screen.GroupNotices.createRoute(gId))
        } }
        val onNavigateToGroupSettings = remember(navController) { { gId: String ->
            navController.navigate(Screen.GroupSettings.createRoute(gId))
        } }
        val onAddMembersClick = remember(navController) { { gId: String ->
            navController.navigate(Screen.InviteToGroup.createRoute(gId))
        } }
        GroupDetailScreen(
            groupId = groupId,
            onNavigateBack = onNavigateBack,
            onNavigateToChat = onNavigateToChat,
            onNavigateToMembers = onNavigateToMembers,
            onNavigateToProfile = onNavigateToProfile,
            onNavigateToNotices = onNavigateToNotices,
            onNavigateToGroupSettings = onNavigateToGroupSettings,
            onAddMembersClick = onAddMembersClick,
        )
    }
}
