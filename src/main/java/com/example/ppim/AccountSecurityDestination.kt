/*
 * Renders AccountSecurityScreen and turns its three callbacks into navigation on one shared
 * NavHostController. The back action pops the stack, and the two phone actions push the BindPhone
 * and ChangePhone routes.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.AccountSecurityScreen

/**
 * 账号与安全页面路由定义。
 */
class AccountSecurityDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Each callback is remembered against navController, so the screen gets stable lambdas
        // across recompositions, and a different controller produces fresh ones.
        val onBindPhone = remember(navController) { {
            navController.navigate(Screen.BindPhone.route)
        } }
        val onChangePhone = remember(navController) { { navController.navigate(Screen.ChangePhone.route) } }
        AccountSecurityScreen(
            onBack = onBack,
            onBindPhone = onBindPhone,
            onChangePhone = onChangePhone
        )
    }
}
