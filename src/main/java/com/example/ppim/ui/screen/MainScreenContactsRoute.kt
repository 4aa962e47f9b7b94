package com.example.ppim.ui.screen

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.example.ppim.domain.profile.ProfileOrigin
import com.example.ppim.domain.profile.RelationshipState
import com.example.ppim.ui.viewmodel.MainViewModel

/**
 * 联系人路由适配层，将联系人页的各个回调转为导航事件。
 */
@Composable
internal fun AnimatedContentScope.MainScreenContactsRoute(
    backStackEntry: NavBackStackEntry,
    viewModel: MainViewModel,
    onNavigate: (MainNavigationEvent) -> Unit
) {
    ContactsTabScreen(
        onAddFriend = {
            onNavigate(MainNavigationEvent.AddFriend)
        },
        onNewFriends = { count ->
            onNavigate(MainNavigationEvent.NewFriends(count))
        },
        onBlacklist = {
            onNavigate(MainNavigationEvent.Blacklist)
        },
        onGroupList = {
            onNavigate(MainNavigationEvent.GroupList)
        },
        onFriendClick = { userId: String ->
            viewModel.createProfileRequest(
                userId = userId.toInt(),
                origin = ProfileOrigin.FRIEND,
                relationship = RelationshipState.FRIEND
            )?.let { request ->
                onNavigate(MainNavigationEvent.FriendProfile(request))
            }
        }
    )
}
