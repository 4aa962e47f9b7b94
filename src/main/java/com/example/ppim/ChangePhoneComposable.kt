/*
 * Renders the phone-number rebinding screen as a navigation destination. It hands the screen the
 * injected account manager and a back action that pops the navigation stack directly.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.ui.screen.ChangePhoneScreen

/**
 * 换绑手机号
 */
internal class ChangePhoneComposable(
    private val navController: NavHostController,
    private val accountManager: AccountManager
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Back calls popBackStack directly rather than going through popBackStackIfResumed.
        ChangePhoneScreen(
            onBack = { navController.popBackStack() },
            accountManager = accountManager
        )
    }
}
