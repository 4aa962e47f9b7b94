/*
 * Hosts the password-recovery-by-question screen, giving it the Hilt-provided AuthViewModel and
 * two callbacks that both pop the back stack.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.ui.screen.ForgotPasswordByQuestionScreen
import com.example.ppim.ui.viewmodel.AuthViewModel

class ForgotPasswordByQuestionComposable(
    private val navController: NavHostController
) {

    @Composable
    operator fun AnimatedContentScope.invoke(
        it: NavBackStackEntry
    ) {
        // By default, hiltViewModel() scopes the view model to the current back-stack entry, so it
        // lives as long as this destination stays on the stack.
        val viewModel: AuthViewModel = hiltViewModel()
        val handleBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onBackClick: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ForgotPasswordByQuestionScreen(
            viewModel,
            handleBack,
            onBackClick
        )
    }
}
