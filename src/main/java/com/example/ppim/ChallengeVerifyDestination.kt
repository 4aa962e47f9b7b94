/*
 * Shows the extra-verification step of sign-in for one request, identified by the "requestId"
 * navigation argument. Content checks that id, then uses it to find and decode a stored challenge
 * payload. If the id or payload is missing, it starts session expiry instead of drawing anything.
 * Otherwise it frees the stored state, maps the security questions to DTOs and draws
 * ChallengeVerifyScreen, which reads from and sends input to a Hilt-provided AuthViewModel. A
 * successful SMS or question check moves to the main screen.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.remote.dto.SecurityQuestionBrief
import com.example.ppim.domain.navigation.ChallengeNavigationPayload
import com.example.ppim.domain.navigation.ChallengeNavigationPayloadCodec
import com.example.ppim.domain.navigation.NavigationRequestValidator
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.ChallengeVerifyScreen
import com.example.ppim.ui.viewmodel.AuthViewModel

internal class ChallengeVerifyDestination(
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // This is null when the entry has no arguments. The validator is handed that null as it
        // is.
        val requestId = backStackEntry.arguments?.getString("requestId")
        if (!NavigationRequestValidator.isValidRequestId(requestId)) {
            // The expiry runs inside a LaunchedEffect so that navigation happens outside
            // composition. The return that follows leaves this destination empty.
            LaunchedEffect(Unit) { SessionExpiredAction(navController).perform() }
            return
        }
        // The non-null assertion relies on isValidRequestId having returned false for null. If it
        // did not, this line throws.
        val stateKey = ChallengeNavigationPayload.stateKey(requestId!!)
        val resolution = resolveNavigationPayload(
            navController,
            backStackEntry,
            stateKey,
            ChallengeNavigationPayloadCodec::decode,
        )
        val payload = resolution.payload
        if (payload == null) {
            // Keying on requestId stops recomposition from firing the expiry again. It runs once
            // per request id.
            LaunchedEffect(requestId) {
                expireSessionAndReturnToLogin(resolution, stateKey, navController)
            }
            return
        }
        // The payload has been read; release its stored state for this request.
        LaunchedEffect(requestId) {
            clearSourceStateKey(resolution, stateKey)
        }
        val challengeId = payload.challengeId
        // These are rebuilt on every recomposition. The same list goes to the screen and to the
        // question check, so both see the same order.
        val securityQuestionsBrief = payload.securityQuestions.map {
            SecurityQuestionBrief(sort_order = it.sortOrder, question = it.question, hint = it.hint)
        }
        // Inside a NavHost, hiltViewModel() ties the ViewModel to this back stack entry.
        val authViewModel: AuthViewModel = hiltViewModel()
        val challengeUiState by authViewModel.challengeVerifyUiState.collectAsState()
        ChallengeVerifyScreen(
            challengeId = challengeId,
            verifyMethods = payload.verifyMethods,
            phoneHint = payload.phoneHint,
            securityQuestions = securityQuestionsBrief,
            uiState = challengeUiState,
            onSmsCodeChange = { authViewModel.updateChallengeField(smsCode = it) },
            onAnswerChange = { authViewModel.updateChallengeField(answer = it) },
            onSelectQuestion = { authViewModel.updateChallengeField(selectedQuestionIndex = it) },
            onTrustDeviceChange = { authViewModel.updateChallengeField(trustDevice = it) },
            onShowCaptchaDialog = { authViewModel.showChallengeCaptchaDialog() },
            onHideCaptchaDialog = { authViewModel.hideChallengeCaptchaDialog() },
            onCaptchaCodeChange = { authViewModel.updateChallengeCaptchaCode(it) },
            onRefreshCaptcha = { authViewModel.loadChallengeCaptcha() },
            onSendChallengeSms = { authViewModel.sendChallengeSms(challengeId) },
            onVerifySms = {
                authViewModel.verifyChallengeWithSms(challengeId) {
                    // If Login is on the back stack, every entry up to and including it is
                    // removed. Back then cannot reach the login or challenge screens.
                    navController.navigate(Screen.Main.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            },
            onVerifyQuestion = {
                authViewModel.verifyChallengeWithQuestion(
                    challengeId,
                    securityQuestionsBrief,
                ) {
                    // This does the same stack clearing as the SMS success path.
                    navController.navigate(Screen.Main.route) {
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                }
            },
            onClearError = { authViewModel.clearChallengeError() },
            onBack = { navController.popBackStack() },
        )
    }
}
