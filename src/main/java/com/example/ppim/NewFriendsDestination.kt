/*
 * Shows the new-friends screen, opened on the tab index passed as the "initialTab" route argument.
 * Back pops the shared NavHostController's stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.NewFriendsScreen

internal class NewFriendsDestination(
    private val navController: NavHostController
) {
    @Composable
    fun Content(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle, or a bundle without "initialTab", gives tab 0 (Bundle.getInt
        // returns 0 for an absent key).
        val initialTab = backStackEntry.arguments?.getInt("initialTab") ?: 0
        NewFriendsScreen(
            initialTab = initialTab,
            onBack = { navController.popBackStack() }
        )
    }
}
