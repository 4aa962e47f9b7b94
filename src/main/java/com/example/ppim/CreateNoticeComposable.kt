/*
 * Shows the notice editor for a navigation entry, parsing groupId and noticeId from its string
 * arguments with toIntOrNull. A missing or non-numeric group id pops back; a null noticeId is
 * passed on as is.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.CreateNoticeScreen

class CreateNoticeComposable(
    private val navController: NavHostController
) {

    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId")?.toIntOrNull()
        val noticeId = backStackEntry.arguments?.getString("noticeId")?.toIntOrNull()
        // Without a numeric group id the screen cannot be shown, so leave it.
        if (groupId == null) {
            // Popping in an effect keyed on the entry runs it after composition, not during it,
            // and only once per entry.
            LaunchedEffect(backStackEntry) { navController.popBackStack() }
            return
        }

        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

        CreateNoticeScreen(
            groupId = groupId,
            editingNoticeId = noticeId,
            onBack = onBack
        )
    }
}
