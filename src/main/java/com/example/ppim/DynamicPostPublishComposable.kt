/*
 * Shows the post-publishing screen backed by the DynamicPostViewModel held on the Main back stack
 * entry. A post published here lands in the same instance the main screen reads. Back goes through
 * popBackStackIfResumed, while a successful publish pops directly.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.DynamicPostPublishScreen
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

/**
 * 动态发布
 * - 发布成功: 返回上一页
 */
internal class DynamicPostPublishComposable(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on entry, so the Main entry is looked up once per destination entry rather than on
        // every recomposition.
        val mainEntry = remember(entry) {
            // VM 挂在主页 entry 上，与主页共享同一个实例
            navController.getBackStackEntry(Screen.Main.route)
        }
        val sharedViewModel: DynamicPostViewModel = hiltViewModel(mainEntry)
        DynamicPostPublishScreen(
            onBack = { popBackStackIfResumed(navController) },
            onPublished = { navController.popBackStack() },
            viewModel = sharedViewModel
        )
    }
}
