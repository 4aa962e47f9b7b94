/*
 * Renders the group-invite screen for the group named by the entry's "groupId" argument, and pops
 * the entry when the user backs out.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.InviteToGroupScreen

class InviteToGroupDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // With no arguments or no such key, the screen receives an empty group id rather than
        // null.
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        InviteToGroupScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() }
        )
    }
}
