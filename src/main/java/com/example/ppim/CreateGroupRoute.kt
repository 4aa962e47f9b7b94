/*
 * Registers the create-group screen as a navigation destination: invoke builds the screen's
 * callbacks and passes them to CreateGroupScreen, where back pops the back stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.CreateGroupScreen

internal class CreateGroupRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Keyed on navController, so the same lambda instance survives recomposition and is
        // rebuilt only when the controller changes.
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onGroupCreated = remember { { _: String -> } }
        CreateGroupScreen(onBackClick, onGroupCreated)
    }
}
