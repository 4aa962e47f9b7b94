/*
 * Shows a group's notices and sends both create and open actions to the notice editor route, with
 * the group id read as a string that defaults to empty.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.GroupNoticesScreen

class GroupNoticesComposable(
    private val navController: NavHostController
) {

    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId") ?: ""
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Also keyed on groupId, so a different group gives a new lambda instead of one holding
        // the old id.
        val onCreateNotice = remember(navController, groupId) {
            { navController.navigate(Screen.CreateNotice.createRoute(groupId)) }
        }
        // Opening passes the notice id too, so the editor receives an editingNoticeId for that
        // notice; creating omits it.
        val onOpenNotice = remember(navController, groupId) {
            { noticeId: Int ->
                navController.navigate(
                    Screen.CreateNotice.createRoute(
                        groupId = groupId,
                        noticeId = noticeId
                    )
                )
            }
        }

        GroupNoticesScreen(
            groupId = groupId,
            onBack = onBack,
            onCreateNotice = onCreateNotice,
            onOpenNotice = onOpenNotice
        )
    }
}
