/*
 * Renders the profile tab as a navigation destination by mapping each of ProfileTabScreen's ten
 * action callbacks to one fixed MainNavigationEvent passed to onNavigate. It holds no state of its
 * own. Besides the callbacks, it forwards only the nullable ThemeManager, unchanged, so
 * ProfileTabScreen decides what to do when it is absent.
 */
package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ppim.data.local.ThemeManager

/**
 * 主页面中个人中心标签页的导航目标内容。
 */
internal class MainScreenProfileComposable(
    private val onNavigate: (MainNavigationEvent) -> Unit,
    private val themeManager: ThemeManager?
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // None of these callbacks takes arguments. Each sends the same event object every time it
        // is invoked, and this class does no further checking before navigation.
        val onLogout: () -> Unit = { onNavigate(MainNavigationEvent.Logout) }
        val onAccountSecurity: () -> Unit = { onNavigate(MainNavigationEvent.AccountSecurity) }
        val onPrivacySettings: () -> Unit = { onNavigate(MainNavigationEvent.PrivacySettings) }
        val onBlacklist: () -> Unit = { onNavigate(MainNavigationEvent.Blacklist) }
        val onMyProfile: () -> Unit = { onNavigate(MainNavigationEvent.MyProfile) }
        val onAbout: () -> Unit = { onNavigate(MainNavigationEvent.About) }
        val onStorageManagement: () -> Unit = { onNavigate(MainNavigationEvent.StorageManagement) }
        val onSwitchAccount: () -> Unit = { onNavigate(MainNavigationEvent.SwitchAccount) }
        val onMyQrCode: () -> Unit = { onNavigate(MainNavigationEvent.MyQrCode) }
        val onFavorites: () -> Unit = { onNavigate(MainNavigationEvent.Favorites) }

        // Callbacks are matched by parameter name, so swapping two of them would still compile yet
        // route a menu item to the wrong screen.
        ProfileTabScreen(
            onLogout = onLogout,
            onAccountSecurity = onAccountSecurity,
            onPrivacySettings = onPrivacySettings,
            onBlacklist = onBlacklist,
            onMyProfile = onMyProfile,
            onAbout = onAbout,
            onStorageManagement = onStorageManagement,
            onSwitchAccount = onSwitchAccount,
            onMyQrCode = onMyQrCode,
            onFavorites = onFavorites,
            themeManager = themeManager
        )
    }
}
