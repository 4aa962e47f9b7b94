/*
 * Handles a search payload that can no longer be used. It removes the stored entry under stateKey
 * from the source entry's saved state, shows an error toast, then leaves the screen by calling
 * popBackStackOrNavigate with the main route as fallback.
 */
package com.example.ppim

import androidx.navigation.NavHostController

import com.example.ppim.domain.navigation.InConvSearchNavigationPayload
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.PPToastManager

import kotlinx.coroutines.CoroutineScope

internal class InvalidSearchAction(
    private val resolution: NavigationPayloadResolution<InConvSearchNavigationPayload?>,
    private val stateKey: String,
    private val navController: NavHostController
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        resolution.sourceEntry?.savedStateHandle?.remove<String>(stateKey)
        PPToastManager.showError("\u641c\u7d22\u6761\u4ef6\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u641c\u7d22")
        navController.popBackStackOrNavigate(fallbackRoute = Screen.Main.route)
    }
}
