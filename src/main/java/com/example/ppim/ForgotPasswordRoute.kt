/*
 * Connects the forgot-password screen to navigation. invoke gets an AuthViewModel from Hilt and
 * passes it to ForgotPasswordScreen with three remembered callbacks. Back and login both pop the
 * back stack, returning to whichever destination pushed this one, while the question option pushes
 * a further destination.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.ForgotPasswordScreen
import com.example.ppim.ui.viewmodel.AuthViewModel

internal class ForgotPasswordRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // By default this is scoped to the current back stack entry, so it persists across
        // recompositions and is cleared when this entry is popped.
        val authViewModel: AuthViewModel = hiltViewModel()
        val onNavigateBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onLoginClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onForgotByQuestionClick = remember(navController) { { navController.navigate(Screen.ForgotPasswordByQuestion.route) } }
        ForgotPasswordScreen(authViewModel, onNavigateBack, onLoginClick, onForgotByQuestionClick)
    }
}
