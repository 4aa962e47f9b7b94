/*
 * Shows the chat detail destination. It reads the conversation id and type from the back stack
 * entry's arguments, then wires the screen's callbacks to the shared NavHostController: pop back,
 * return to the main route while keeping it on the stack, or open in-conversation search for a
 * given conversation.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.ChatDetailScreen

internal class ChatDetailComposable(
    private val navController: NavHostController
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the arguments bundle or either key is missing, the id falls back to an empty string
        // and the type to 0, so the screen always gets non-null values.
        val convId = backStackEntry.arguments?.getString("convId").orEmpty()
        val convType = backStackEntry.arguments?.getInt("convType") ?: 0
        ChatDetailScreen(
            convId        = convId,
            convType      = convType,
            onBack        = { navController.popBackStack() },
            onNavigateToConversationList = { navController.popBackStack(Screen.Main.route, inclusive = false) },
            onNavigateToSearch = { targetConvId, targetConvType ->
                navigateToInConvSearch(navController, targetConvId, targetConvType, "")
            }
        )
    }
}
