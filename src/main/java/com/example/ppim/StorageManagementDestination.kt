/*
 * Renders the storage-management screen for a navigation entry; its back action pops this entry
 * off the controller's back stack, returning to the previous destination.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.StorageManagementScreen

class StorageManagementDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StorageManagementScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
