/*
 * Shows the posts of the user named by the userId route argument, wiring back, post detail and
 * author profile navigation just like the post-interactions destination. The view model comes from
 * the Main back stack entry, so destinations resolving it there share one instance.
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
import com.example.ppim.ui.screen.UserDynamicPostsScreen

@Composable
internal fun AnimatedContentScope.UserDynamicPostsContent(
    entry: NavBackStackEntry,
    navController: NavHostController,
    accountManager: AccountManager
) {
    val arguments = entry.arguments
    // Without an arguments bundle nothing is composed and the destination stays blank.
    if (arguments != null) {
        // Bundle.getLong returns 0 when the key is absent, so a missing argument yields user id 0
        // instead of an error.
        val userId = arguments.getLong("userId")
        // The view model is shared with the main screen's back stack entry
        val mainEntry = remember(entry) {
            // Throws if Main has left the back stack; recomputed only when entry changes.
            navController.getBackStackEntry(Screen.Main.route)
        }
        UserDynamicPostsScreen(
            userId = userId,
            onBack = { navController.popBackStackIfResumed() },
            onNavigateToDetail = { postId ->
                navController.navigate(Screen.DynamicPostDetail.createRoute(postId))
            },
            onNavigateToProfile = { postAuthorId ->
                val currentUserId = accountManager.userId
                val normalizedPostAuthorId = postAuthorId.toInt()
                // Only ids that fit into an Int can be opened
                if (currentUserId != null && normalizedPostAuthorId.toLong() == postAuthorId) {
                    // Reached only with a signed-in user and an author id in Int range: -5
                    // survives the round trip, while 2147483648 turns into -2147483648 and is
                    // dropped.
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
}
