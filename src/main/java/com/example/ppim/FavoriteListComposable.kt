/*
 * Shows the favorites list as a navigation destination. Back pops the stack, and selecting an item
 * opens its detail route.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.FavoriteListScreen

/**
 * 收藏列表
 * - onNavigateToDetail: 点击收藏项，按收藏 id 进入详情
 */
internal class FavoriteListComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FavoriteListScreen(
            onBack = { navController.popBackStack() },
            onNavigateToDetail = { id ->
                navController.navigate(Screen.FavoriteDetail.createRoute(id))
            }
        )
    }
}
