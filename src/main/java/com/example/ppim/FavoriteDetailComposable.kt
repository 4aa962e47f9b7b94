/*
 * Shows one favorite item, chosen by the favoriteId string argument of the back stack entry. Back
 * pops the navigation stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.FavoriteDetailScreen

/**
 * 收藏详情
 */
internal class FavoriteDetailComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When favoriteId is missing, nothing is composed and no detail screen is shown.
        entry.arguments?.getString("favoriteId")?.let { favoriteId ->
            FavoriteDetailScreen(
                favoriteId = favoriteId,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
