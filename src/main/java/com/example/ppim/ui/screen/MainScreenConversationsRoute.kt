package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ppim.ui.viewmodel.MainViewModel

@Composable
internal fun AnimatedContentScope.MainScreenConversationsRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: MainViewModel,
    onNavigate: (MainNavigationEvent) -> Unit
) {
    ConversationsTabScreen(
        model = viewModel,
        onNavigate = onNavigate,
        onAddFriend = {
            onNavigate(MainNavigationEvent.AddFriend)
        },
        onCreateGroup = {
            onNavigate(MainNavigationEvent.CreateGroup)
        },
        onQrScanner = {
            onNavigate(MainNavigationEvent.QrScanner)
        }
    )
}
