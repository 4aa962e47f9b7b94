/*
 * Renders the dynamic post screen as a navigation destination. Each of the screen's navigation
 * callbacks becomes a MainNavigationEvent sent through onNavigate. Profile taps go through
 * MainViewModel first to build a profile request. The screen's own state comes from the injected
 * DynamicPostViewModel.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.ui.viewmodel.DynamicPostViewModel
import com.example.ppim.ui.viewmodel.MainViewModel

/**
 * 主页面中动态帖子页面的导航目标内容。
 */
internal class MainScreenDynamicPostComposable(
    private val onNavigate: (MainNavigationEvent) -> Unit,
    private val viewModel: MainViewModel,
    private val dynamicPostViewModel: com.example.ppim.ui.viewmodel.DynamicPostViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val onPublish: () -> Unit = { onNavigate(MainNavigationEvent.DynamicPostPublish) }
        // Each detail tap carries the post id string into the event, so the destination knows
        // which post to open.
        val onDetail: (String) -> Unit = { id -> onNavigate(MainNavigationEvent.DynamicPostDetail(id)) }
        val onInteractions: () -> Unit = { onNavigate(MainNavigationEvent.DynamicPostInteractions) }

        // The user id arrives as a Long and is narrowed with toInt(), which keeps only its low 32
        // bits. If createProfileRequest yields null, the let block is skipped and no navigation
        // happens.
        val onFriendProfile: (Long) -> Unit = { userId ->
            viewModel.createProfileRequest(userId.toInt(), ProfileOrigin.DYNAMIC_POST)?.let {
                onNavigate(MainNavigationEvent.FriendProfile(it))
            }
        }

        DynamicPostScreen(
            onNavigateToPublish = onPublish,
            onNavigateToDetail = onDetail,
            onNavigateToInteractions = onInteractions,
            onNavigateToProfile = onFriendProfile,
            viewModel = dynamicPostViewModel
        )
    }
}
