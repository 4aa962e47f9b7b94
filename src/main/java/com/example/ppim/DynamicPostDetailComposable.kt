/*
 * Shows one dynamic post, identified by the dynamicPostId argument, through the
 * DynamicPostViewModel owned by the Main back stack entry, so the list and detail screens share
 * one instance. Tapping the author's avatar opens that author's profile with origin DYNAMIC_POST.
 * This happens only when the current user id is known and the author id fits in an Int.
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
import com.example.ppim.ui.screen.DynamicPostDetailScreen
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

/**
 * 动态详情
 * - onAvatarClick: 跳转到动态发布者资料页
 */
internal class DynamicPostDetailComposable(
    private val navController: NavHostController,
    private val accountManager: AccountManager
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the entry has no dynamicPostId argument, nothing is composed and the destination
        // stays blank.
        entry.arguments?.getString("dynamicPostId")?.let { dynamicPostId ->
            val mainEntry = remember(entry) {
                // 共享 Main 作用域下的 VM
                navController.getBackStackEntry(Screen.Main.route)
            }
            // getBackStackEntry throws if Main is not on the back stack, so this route must be
            // opened on top of Main. The view model outlives this entry.
            val sharedViewModel: DynamicPostViewModel = hiltViewModel(mainEntry)
            DynamicPostDetailScreen(
                postId = dynamicPostId,
                onBack = { popBackStackIfResumed(navController) },
                onAvatarClick = { authorId ->
                    val myUserId = accountManager.getUserId()
                    // 仅在作者 id 可无损转为 Int 时跳转
                    if (myUserId != null && authorId.toInt().toLong() == authorId) {
                        // For example, authorId 5L round-trips to 5 and opens the profile, while
                        // 3000000000L turns into a different Int and the tap is ignored.
                        navigateToUserProfile(
                            navController,
                            ProfileNavigationRequest.create(
                                myUserId,
                                authorId.toInt(),
                                ProfileOrigin.DYNAMIC_POST
                            ),
                            myUserId
                        )
                    }
                },
                viewModel = sharedViewModel
            )
        }
    }
}
