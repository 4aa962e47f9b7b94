package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.example.ppim.data.local.entity.FriendEntity
import com.example.ppim.ui.components.PPListItem
import com.example.ppim.ui.viewmodel.FriendViewModel

/**
 * 名片 Tab：列出好友，点选一位即作为名片发送。没有好友时提示为空。
 */
@Composable
fun CardPickerTab(friendViewModel: FriendViewModel, onPick: (FriendEntity) -> Unit) {
    val friends by friendViewModel.friendList.collectAsState()
    if (friends.isEmpty()) {
        DisabledTabView("暂无好友可发送名片")
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(friends, key = { it.id }) { friend ->
            PPListItem(
                title = friend.remark?.takeIf { it.isNotBlank() } ?: friend.nickname,
                leadingAvatarAssetKey = friend.avatarStorageKey,
                leadingAvatarName = friend.nickname,
                onClick = { onPick(friend) },
            )
        }
    }
}
