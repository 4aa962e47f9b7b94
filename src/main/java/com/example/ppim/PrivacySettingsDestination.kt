/*
 * Renders PrivacySettingsScreen for its route and gives it a single back action that pops the
 * shared NavHostController's back stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.PrivacySettingsScreen

/**
 * 隐私设置页面路由定义。
 */
class PrivacySettingsDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // Remembered against navController, so the screen receives the same lambda until the
        // controller instance changes.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        PrivacySettingsScreen(onBack = onBack)
    }
}
