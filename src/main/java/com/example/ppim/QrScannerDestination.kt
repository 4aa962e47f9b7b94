/*
 * Renders the QR scanner screen and routes its actions: back pops the entry, the own-code action
 * pushes the MyQrCode route, and a profile request goes to navigateToUserProfile.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.ui.Screen
import com.example.ppim.ui.screen.QrScannerScreen

class QrScannerDestination(
    private val navController: NavHostController,
    private val accountManager: AccountManager
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        QrScannerScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToMyQrCode = { navController.navigate(Screen.MyQrCode.route) },
            onOpenUserProfile = { request -> navigateToUserProfile(navController, request, accountManager.userId) }
        )
    }
}
