/*
 * Shows a group's settings and lets it open the policy and member screens; those two callbacks
 * take the group id from the screen rather than from this entry's argument.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.GroupSettingsScreen

class GroupSettingsComposable(
    private val navController: NavHostController
) {

    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Keyed on the controller alone, since the id arrives as the lambda's parameter; the
        // screen's onResult action leads to the policy route.
        val onOpenPolicy = remember(navController) {
            { gId: String -> navController.navigate(Screen.GroupPolicy.createRoute(gId)) }
        }

        GroupSettingsScreen(
            groupId = groupId,
            onBack = onBack,
            onResult = onOpenPolicy,
            onMembers = remember(navController) { { gId: String -> navController.navigate(Screen.GroupMembers.createRoute(gId)) } }
        )
    }
}
