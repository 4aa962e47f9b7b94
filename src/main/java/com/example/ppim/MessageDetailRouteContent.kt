/*
 * Shows the message detail destination for a back-stack entry, passing its messageId argument to
 * MessageDetailScreen and popping the back stack on back.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.ppim.ui.screen.MessageDetailScreen

internal class MessageDetailRouteContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing messageId becomes an empty string rather than null.
        val messageId = backStackEntry.arguments?.getString("messageId") ?: ""
        MessageDetailScreen(messageId = messageId, onBack = { navController.popBackStack() })
    }
}
