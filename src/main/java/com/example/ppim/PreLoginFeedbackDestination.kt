/*
 * Shows the pre-login feedback screen as a navigation destination. Its only callback, back, pops
 * the shared NavHostController's stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.PreLoginFeedbackScreen

internal class PreLoginFeedbackDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The scope and backStackEntry parameters go unused here.
        PreLoginFeedbackScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
