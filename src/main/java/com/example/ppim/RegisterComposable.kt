/*
 * Shows the registration destination and maps its outcomes onto navigation. A successful
 * registration navigates to the main route and pops everything up to and including the login
 * route, so back does not return to the login entry.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.RegisterScreen
import com.example.ppim.ui.viewmodel.AuthViewModel

internal class RegisterComposable(
    private val navController: NavHostController
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Inside a NavHost this view model is scoped to the current back stack entry, so it
        // survives recomposition and is cleared when the entry is popped.
        val vm = hiltViewModel<AuthViewModel>()
        RegisterScreen(
            vm = vm,
            onRegisterSuccess = {
                navController.navigate(Screen.Main.route) { popUpTo(Screen.Login.route) { inclusive = true } }
            },
            onBack            = { navController.popBackStack() },
            onWechatLogin     = { navController.navigate(Screen.PreLoginFeedback.route) }
        )
    }
}
