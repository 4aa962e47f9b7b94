/*
 * Ends an expired session by dropping the stored key from the source entry's saved state, showing
 * an error toast, then leaving for the login route.
 */
package com.example.ppim

import androidx.navigation.NavHostController
import com.example.ppim.domain.navigation.ChallengeNavigationPayload
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager

internal suspend fun expireSessionAndReturnToLogin(
    resolution: NavigationPayloadResolution<ChallengeNavigationPayload?>,
    stateKey: String,
    navController: NavHostController
) {
    resolution.sourceEntry?.savedStateHandle?.remove<String>(stateKey)
    // The message says the verification info has expired and asks the user to log in again.
    PPToastManager.showError("验证信息已失效，请重新登录")
    navController.popBackStackOrNavigate(Screen.Login.route)
}
