/*
 * Shows an error toast saying the conversation cannot be opened, then calls popBackStackOrNavigate
 * with the Main route.
 */
package com.example.ppim

import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager

internal fun sessionUnavailable(navController: NavHostController) {
    PPToastManager.showError("无法打开该会话")
    navController.popBackStackOrNavigate(Screen.Main.route)
}
