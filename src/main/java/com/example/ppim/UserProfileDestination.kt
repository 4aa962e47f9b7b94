/*
 * Shows a user's profile for the "requestId" route argument and starts its view model with
 * optional seed JSON. The calling screen leaves that JSON in its own saved state under a key
 * derived from the request id. The screen's callbacks go back, open a chat, open profile editing,
 * or list a user's posts.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.UserProfileScreen
import com.example.ppim.ui.viewmodel.UserProfileViewModel

internal class UserProfileDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without a requestId nothing is composed.
        val requestId = backStackEntry.arguments?.getString("requestId") ?: return
        val seedStateKey = ProfileNavigationRequest.seedStateKey(requestId)
        // The caller's entry is read here because the seed is stored in the caller's
        // savedStateHandle, not in this destination's.
        val previousEntry = navController.previousBackStackEntry
        // Seed data left by the calling screen, consumed once after initialization
        val routeSeedJson = previousEntry?.savedStateHandle?.get<String>(seedStateKey)

        // Scoped to this back stack entry, so the same view model survives recomposition while the
        // entry stays on the stack.
        val viewModel: UserProfileViewModel = hiltViewModel(backStackEntry)
        // The effect runs again only when requestId or the seed string changes, not on every
        // recomposition.
        LaunchedEffect(requestId, routeSeedJson) {
            viewModel.initialize(routeSeedJson)
            // Removed only after initialize has received it, so the seed is not handed to a later
            // initialization.
            previousEntry?.savedStateHandle?.remove<String>(seedStateKey)
        }

        UserProfileScreen(
            onBackClick = { navController.popBackStack() },
            onChatClick = { convId, targetUserId, name ->
                navController.navigateToChat(convId, targetUserId, name)
            },
            onEditClick = { navController.navigate(Screen.EditProfile.route) },
            onUserPostsClick = { userId ->
                navController.navigate(Screen.UserDynamicPosts.createRoute(userId.toLong()))
            },
            viewModel = viewModel
        )
    }
}
