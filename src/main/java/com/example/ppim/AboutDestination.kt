/*
 * Renders AboutScreen for its route and makes the screen's back action pop the back stack of the
 * NavHostController passed into the class.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.AboutScreen

/**
 * 关于页面路由定义。
 */
class AboutDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // Keyed on navController, so recompositions reuse the same lambda while the controller is
        // unchanged.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AboutScreen(onBack = onBack)
    }
}
