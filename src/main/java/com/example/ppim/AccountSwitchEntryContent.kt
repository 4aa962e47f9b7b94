/*
 * Connects the account-switch screen's three callbacks to navigation: going back, adding an
 * account through the login route, and returning to the main route.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.AccountSwitchScreen

internal class AccountSwitchEntryContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        AccountSwitchScreen(
            onBack = {
                if (!navController.popBackStack()) {
                    // popBackStack returns false when there is nothing to pop, so login is opened
                    // instead, and the account-switch entry is removed so back cannot return to
                    // it.
                    navController.navigate(Screen.Login.route) {
                        popUpTo(Screen.AccountSwitch.route) { inclusive = true }
                    }
                }
            },
            onAddAccount = { navController.navigate(Screen.Login.route) },
            onSwitchToMain = {
                navController.navigate(Screen.Main.route) {
                    // If a main entry is already on the stack, the inclusive pop removes it and
                    // everything above it before a new one is pushed, so main is not stacked
                    // twice.
                    popUpTo(Screen.Main.route) { inclusive = true }
                }
            },
        )
    }
}
