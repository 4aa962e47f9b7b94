/*
 * Shows a group's member list and routes profile requests from it to the user-profile destination.
 * The group id comes from the entry's arguments, and openProfile adds the signed-in account's user
 * id to each request before navigating.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.ui.screen.GroupMembersScreen

class GroupMembersComposable(
    private val navController: NavHostController,
    private val accountManager: AccountManager
) {

    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument becomes an empty string rather than leaving the screen, unlike the
        // notice editor.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Remembered per controller and account manager so the screen gets the same lambda across
        // recompositions.
        val onOpenProfile = remember(navController, accountManager) {
            { request: ProfileNavigationRequest -> navController.openProfile(accountManager, request) }
        }

        GroupMembersScreen(
            groupId = groupId,
            onBack = onBack,
            onNavigateToProfile = onOpenProfile
        )
    }

    private fun NavHostController.openProfile(
        accountManager: AccountManager,
        request: ProfileNavigationRequest
    ) {
        navigateToUserProfile(
            request = request,
            currentOwnerId = accountManager.userId
        )
    }
}
