/*
 * Shows the blacklist screen as a navigation destination. Its only callback, back, pops the shared
 * NavHostController's stack, so the screen cannot navigate anywhere else.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.BlacklistScreen

internal class BlacklistDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The scope and backStackEntry parameters go unused here.
        BlacklistScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
