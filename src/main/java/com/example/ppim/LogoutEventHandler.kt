/*
 * Handles a logout event: logs the reason, shows it as a warning toast for 3.5 seconds, then opens
 * the login screen.
 */
package com.example.ppim

import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.util.L

/**
 * 登出事件处理器
 *
 * @param message 登出原因描述
 * @param navController 导航控制器，用于跳转到登录页
 */
fun handleLogoutEvent(message: String, navController: NavHostController) {
    L.d("AUTH: Received logout event: $message")

    // 显示警告Toast，告知用户登出原因
    PPToastManager.showWarning(message, 3500L)

    // 导航到登录页，并清除整个导航图的返回栈
    navController.navigate(Screen.Login.route) {
        // Popping up to the graph's own id inclusively removes every back-stack entry, so Back
        // cannot return to signed-in screens.
        popUpTo(navController.graph.id) { inclusive = true }
    }
}
