/*
 * Renders EditProfileScreen for its route and makes the screen's back action pop the shared
 * NavHostController's back stack. The lambda is remembered per controller, so recompositions reuse
 * it.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.EditProfileScreen

/**
 * 个人资料编辑页面路由定义。
 */
class EditProfileDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        EditProfileScreen(onBack = onBack)
    }
}
