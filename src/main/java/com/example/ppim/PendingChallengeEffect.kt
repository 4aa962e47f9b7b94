/*
 * Turns a pending login challenge into navigation to challenge verification. It waits for the
 * current entry to resume, then checks that Login is still on top and that the view model still
 * holds the same challenge id. The challenge is cleared only when navigateToChallengeVerify
 * returns true, so a failed attempt leaves it for a later run.
 */
package com.example.ppim

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.ppim.data.remote.dto.LoginResponse
import com.example.ppim.ui.Screen
import com.example.ppim.ui.viewmodel.AuthViewModel

internal suspend fun pendingChallengeEffect(
    pendingChallenge: State<LoginResponse?>,
    navController: NavHostController,
    viewModel: AuthViewModel
) {
    val pendingChallengeResponse = pendingChallenge.value ?: return
    if (!pendingChallengeResponse.needVerification || pendingChallengeResponse.challenge_id == null) {
        return
    }
    awaitCurrentEntryResumed(navController)
    if (navController.currentBackStackEntry?.destination?.route != Screen.Login.route) {
        return
    }
    // Re-read after suspending: a challenge consumed or replaced meanwhile ends this run.
    val currentPendingChallenge = viewModel.pendingChallengeData
        .value ?: return
    if (currentPendingChallenge.challenge_id != pendingChallengeResponse.challenge_id) {
        return
    }
    if (
        navigateToChallengeVerify(
            navController = navController,
            challengeId = pendingChallengeResponse.challenge_id,
            verifyMethods = pendingChallengeResponse.verify_methods,
            phoneHint = pendingChallengeResponse.phone_hint,
            securityQuestions = pendingChallengeResponse.security_questions
        )
    ) {
        viewModel.consumePendingChallengeData()
    }
}
