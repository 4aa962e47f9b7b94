/*
 * Shows a group's policy screen for the groupId argument, passing an empty string when the
 * argument is missing, with back popping the stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.GroupPolicyScreen

class GroupPolicyComposable(
    private val navController: NavHostController
) {

    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        // Remembered on the controller only, so recomposition keeps the same callback instance.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        GroupPolicyScreen(
            groupId = groupId,
            onBack = onBack
        )
    }
}
