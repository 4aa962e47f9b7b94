/*
 * Composes the main destination. It runs RequestNotificationPermissionEffect, keeps the
 * current-account flow collected, creates a post ViewModel tied to the main back-stack entry, and
 * turns each MainNavigationEvent from MainScreen into a NavHostController call. Logout clears main
 * and opens login whatever is on top. Every other event is acted on only while main is the current
 * destination, which stops stale or repeated taps from stacking screens. Both profile events read
 * userId from AccountManager.
 */
package com.example.ppim

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.ppim.data.local.AccountManager
import com.example.ppim.data.local.ThemeManager
import com.example.ppim.domain.profile.ProfileNavigationRequest
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.ui.Screen
import com.example.ppim.ui.components.RequestNotificationPermissionEffect
import com.example.ppim.ui.screen.MainNavigationEvent
import com.example.ppim.ui.screen.MainScreen
import com.example.ppim.ui.viewmodel.DynamicPostViewModel

/**
 * The NavHostController is shared with the rest of the graph, so each navigate here changes the
 * app-wide back stack.
 */
internal class MainEntryContent(
    private val accountManager: AccountManager,
    private val navController: NavHostController,
    private val themeManager: ThemeManager,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        mainEntry: NavBackStackEntry,
    ) {
        RequestNotificationPermissionEffect()

        // The empty collector keeps the current-account flow subscribed for as long as this entry stays
        // composed. The Unit key starts it once, so recomposition never restarts it.
        LaunchedEffect(Unit) {
            accountManager.currentAccountFlow.collect { }
        }

        // Passing the main back-stack entry as owner keeps one ViewModel while main stays on the
        // stack, including while other screens sit above it; it is cleared when that entry is
        // popped.
        val mainPostViewModel: DynamicPostViewModel = hiltViewModel(mainEntry)

        // The same ThemeManager instance and the entry-scoped ViewModel are handed down, so
        // MainScreen does not create its own.
        MainScreen(
            onNavigate = { event ->
                when (event) {
                    // Logout is checked before the route guard, so it takes effect even if another
                    // screen is on top; popping main inclusively means back from login cannot
                    // reach main.
                    MainNavigationEvent.Logout -> {
                        navController.navigate(Screen.Login.route) {
                            popUpTo(Screen.Main.route) { inclusive = true }
                        }
                    }
                    else -> {
                        // Ignore events that arrive once the main screen is no longer on top
                        val currentRoute = navController.currentBackStackEntry?.destination?.route
                        // Example: a double tap on a conversation. The first event opens chat, so
                        // the current route is no longer main, and the second event returns here
                        // without pushing a second chat.
                        if (currentRoute != Screen.Main.route) return@MainScreen
                        when (event) {
                            is MainNavigationEvent.ConversationClick -> {
                                // Every event field is forwarded unchanged; the route is built
                                // inside navigateToChat.
                                navigateToChat(
                                    navController,
                                    event.convId,
                                    event.type,
                                    event.title,
                                    event.targetMessageId,
                                    event.highlightKeyword,
                                )
                            }
                            is MainNavigationEvent.InConvSearchClick -> {
                                navigateToInConvSearch(
                                    navController,
                                    event.convId,
                                    event.convType,
                                    event.keyword,
                                )
                            }
                            is MainNavigationEvent.NewFriends -> navController.navigate(Screen.NewFriends.createRoute(event.initialTab))
                            is MainNavigationEvent.FriendProfile -> {
                                // userId is passed as is and may be null here, unlike MyProfile
                                // below, which skips navigation without one.
                                navigateToUserProfile(
                                    navController,
                                    event.request,
                                    accountManager.userId,
                                )
                            }
                            is MainNavigationEvent.MyProfile -> {
                                // Without a user id nothing happens. Otherwise the same id fills
                                // both leading arguments and the final argument, with origin and
                                // relationship both set to SELF.
                                accountManager.userId?.let { myId ->
                                    navigateToUserProfile(
                                        navController,
                                        ProfileNavigationRequest.create(
                                            myId,
                                            myId,
                                            ProfileOrigin.SELF,
                                            relationship = RelationshipState.SELF,
                                        ),
                                        myId,
                                    )
                                }
                            }
                            // From here on each event maps to one fixed route. Only NewFriends and
                            // DynamicPostDetail above build their route from event data.
                            MainNavigationEvent.AccountSecurity -> navController.navigate(Screen.AccountSecurity.route)
                            MainNavigationEvent.PrivacySettings -> navController.navigate(Screen.PrivacySettings.route)
                            MainNavigationEvent.Blacklist -> navController.navigate(Screen.Blacklist.route)
                            MainNavigationEvent.GroupList -> navController.navigate(Screen.Groups.route)
                            MainNavigationEvent.About -> navController.navigate(Screen.About.route)
                            MainNavigationEvent.AddFriend -> navController.navigate(Screen.AddFriend.route)
                            MainNavigationEvent.CreateGroup -> navController.navigate(Screen.CreateGroup.route)
                            MainNavigationEvent.StorageManagement -> navController.navigate(Screen.StorageManagement.route)
                            MainNavigationEvent.QrScanner -> navController.navigate(Screen.QrScanner.route)
                            MainNavigationEvent.MyQrCode -> navController.navigate(Screen.MyQrCode.route)
                            MainNavigationEvent.SwitchAccount -> navController.navigate(Screen.AccountSwitch.route)
                            MainNavigationEvent.Favorites -> navController.navigate(Screen.Favorites.route)
                            MainNavigationEvent.DynamicPostPublish -> navController.navigate(Screen.DynamicPostPublish.route)
                            is MainNavigationEvent.DynamicPostDetail ->
                                navController.navigate(Screen.DynamicPostDetail.createRoute(event.dynamicPostId))
                            MainNavigationEvent.DynamicPostInteractions -> navController.navigate(Screen.DynamicPostInteractions.route)
                            // The outer branch already handles Logout, so this arm is never
                            // reached and does nothing.
                            MainNavigationEvent.Logout -> Unit
                        }
                    }
                }
            },
            themeManager = themeManager,
            dynamicPostViewModel = mainPostViewModel,
        )
    }
}
