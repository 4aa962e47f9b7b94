/*
 * Hosts the login screen in the navigation graph and wires its callbacks to routes. A pending
 * verification challenge from AuthViewModel is watched and handed to pendingChallengeEffect, which
 * may open challenge verification. Login success replaces Login with Main, and back falls to the
 * account-switch screen when nothing is popped.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.LoginScreen
import com.example.ppim.ui.viewmodel.AuthViewModel

@Composable
internal fun AnimatedContentScope.LoginDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    accountManager: AccountManager
) {
    val viewModel = hiltViewModel<AuthViewModel>()
    val pendingChallenge = viewModel.pendingChallengeData.collectAsState()
    // Keyed on the challenge value, so any new or consumed challenge cancels the running effect
    // and starts a fresh one.
    LaunchedEffect(pendingChallenge.value) {
        pendingChallengeEffect(pendingChallenge, navController, viewModel)
    }
    LoginScreen(
        onLoginSuccess = {
            navController.navigate(Screen.Main.route) {
                // Removing Login itself keeps back from Main off the login form.
                popUpTo(Screen.Login.route) { inclusive = true }
            }
        },
        onNavigateToRegister = { navController.navigate(Screen.Register.route) },
        onNavigateToForgotPassword = { navController.navigate(Screen.ForgotPassword.route) },
        onNavigateToFeedback = { navController.navigate(Screen.PreLoginFeedback.route) },
        onBack = {
            val popped = navController.popBackStack()
            if (!popped) {
                // popBackStack returns false when nothing was popped; Login is then swapped for
                // the account-switch screen instead.
                navController.navigate(Screen.AccountSwitch.route) {
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            }
        },
        viewModel = viewModel,
        showBackButton = accountManager.allAccounts.isNotEmpty()
    )
}
