/*
 * Shows an error toast saying search could not be opened, then calls popBackStackOrNavigate with
 * the main route as fallback; unlike InvalidSearchAction, it leaves saved state untouched.
 */
package com.example.ppim

import androidx.navigation.NavHostController

import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager

import kotlinx.coroutines.CoroutineScope

internal class OpenSearchFailureAction(
    private val navController: NavHostController
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        PPToastManager.showError("\u65e0\u6cd5\u6253\u5f00\u804a\u5929\u8bb0\u5f55\u641c\u7d22")
        navController.popBackStackOrNavigate(fallbackRoute = Screen.Main.route)
    }
}
