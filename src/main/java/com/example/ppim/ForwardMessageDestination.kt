/*
 * Renders the forward-message screen by turning the entry's "messageIds" argument into a list of
 * ids, and returns to the previous entry on both back and confirm.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.ForwardMessageScreen

class ForwardMessageDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument becomes "", which split turns into one blank element, so the screen
        // then receives an empty list.
        val idsString = backStackEntry.arguments?.getString("messageIds") ?: ""
        // Comma-separated ids; blank entries are dropped
        val messageIds = idsString.split(",").filter { it.isNotBlank() }
        ForwardMessageScreen(
            messageIds = messageIds,
            onBack = { navController.popBackStack() },
            onConfirm = { navController.popBackStack() }
        )
    }
}
