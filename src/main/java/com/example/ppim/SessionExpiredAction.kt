/*
 * Shows a session-expired error toast, then returns the user to the Login route through
 * popBackStackOrNavigate.
 */
package com.example.ppim

import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager

/**
 * 会话过期后提示并将用户带回登录路由
 */
internal class SessionExpiredAction(
    private val navController: NavHostController
) {
    fun perform() {
        PPToastManager.showError("验证信息已失效，请重新登录")
        navController.popBackStackOrNavigate(Screen.Login.route)
    }
}
