/*
 * Shows the add-friend screen as a navigation destination and wires its callbacks to the shared
 * NavHostController. Back pops the stack, and choosing a person opens their profile through
 * navigateToUserProfile together with the signed-in user's id.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.ui.screen.AddFriendScreen

internal class AddFriendDestination(
    private val navController: NavHostController,
    private val accountManager: AccountManager
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The user id is read from accountManager each time the profile callback fires, not once
        // when the screen is composed.
        AddFriendScreen(
            onBack = { navController.popBackStack() },
            onNavigateToProfile = { request: ProfileNavigationRequest ->
                navigateToUserProfile(navController, request, accountManager.getUserId())
            }
        )
    }
}
