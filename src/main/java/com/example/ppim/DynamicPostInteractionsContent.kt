/*
 * Wires DynamicPostInteractionsScreen's callbacks to navigation: back pops the stack, a post id
 * opens the detail route, and an author id opens a profile only for a signed-in user. Its view
 * model is scoped to the Main back stack entry, so its state outlives this destination.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.DynamicPostInteractionsScreen

@Composable
internal fun AnimatedContentScope.DynamicPostInteractionsContent(
    entry: NavBackStackEntry,
    navController: NavHostController,
    accountManager: AccountManager
) {
    // The view model is shared with the main screen's back stack entry
    val mainEntry = remember(entry) {
        // getBackStackEntry throws if Main is not on the back stack; keying remember on entry
        // repeats the lookup only when this entry changes.
        navController.getBackStackEntry(Screen.Main.route)
    }
    DynamicPostInteractionsScreen(
        onBack = { navController.popBackStackIfResumed() },
        onNavigateToDetail = { postId ->
            navController.navigate(Screen.DynamicPostDetail.createRoute(postId))
        },
        onNavigateToProfile = { postAuthorId ->
            val currentUserId = accountManager.userId
            val normalizedPostAuthorId = postAuthorId.toInt()
            // Only ids that fit into an Int can be opened
            if (currentUserId != null && normalizedPostAuthorId.toLong() == postAuthorId) {
                // Example: author id 4294967297 becomes 1 after toInt and widens back to 1, so the
                // tap is ignored; a null signed-in user also does nothing.
                navigateToUserProfile(
                    navController = navController,
                    request = ProfileNavigationRequest.create(
                        currentUserId,
                        normalizedPostAuthorId,
                        ProfileOrigin.DYNAMIC_POST
                    ),
                    currentOwnerId = currentUserId
                )
            }
        },
        viewModel = hiltViewModel(mainEntry)
    )
}
