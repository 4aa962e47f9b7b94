/*
 * Lists group invitations and join requests in two tabs: received and sent. The lists, hasMore
 * flags and loading flag come from GroupViewModel flows, and refreshInvites runs once when the
 * screen enters composition. Each tab shows an empty state or a LazyColumn of InviteCard, ending
 * in a load-more row while that tab has more pages. Accept and reject are function objects that
 * call handleInvite and report the result with a toast.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.example.ppim.data.local.ConfigManager
import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.ui.components.PPAvatar
import com.example.ppim.ui.components.PPCard
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.components.PPTopBar
import com.example.ppim.ui.theme.Dimensions
import com.example.ppim.ui.viewmodel.GroupViewModel

/**
 * 群通知：tab 0 lists invitations and join requests to me (pending), tab 1 those I sent. Each
 * page ends in a load-more row for that tab.
 */
@Composable
fun GroupRequestsScreen(
    onNavigateBack: () -> Unit,
    viewModel: GroupViewModel = hiltViewModel()
) {
    val tabs = listOf("收到的", "发出的")
    // Holds 0 or 1, the index into tabs.
    val selectedTab = remember { mutableStateOf(0) }
    val incoming by viewModel.incomingInvites.collectAsState()
    val outgoing by viewModel.outgoingInvites.collectAsState()
    val receivedHasMore by viewModel.inviteReceivedHasMore.collectAsState()
    val sentHasMore by viewModel.inviteSentHasMore.collectAsState()
    // Kept as State and read inside the row. It is one flag for both tabs.
    val loadingMore = viewModel.inviteLoadingMore.collectAsState()

    // The Unit key runs the refresh only once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.refreshInvites() }

    Scaffold(
        topBar = { PPTopBar(title = "群通知", showBack = true, onBack = onNavigateBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selectedTab.value, containerColor = MaterialTheme.colorScheme.surface) {
                tabs.forEachIndexed { index, title ->
                    Tab(selected = selectedTab.value == index, onClick = { selectedTab.value = index }, text = { Text(title) })
                }
            }
            // The list and its hasMore flag are chosen by the same tab index, so switching tabs
            // shows that tab's own paging state.
            val list = if (selectedTab.value == 0) incoming else outgoing
            val hasMore = if (selectedTab.value == 0) receivedHasMore else sentHasMore
            if (list.isEmpty()) {
                // The tab title is part of the message. For example, tab 1 gives 暂无发出的申请或邀请.
                PPEmptyState(title = "暂无${tabs[selectedTab.value]}申请或邀请", icon = "\uD83D\uDCED")
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Dimensions.pagePaddingHorizontal)) {
                    // Items are keyed by invite id, so the ids within one list must be unique for
                    // LazyColumn.
                    items(list.size, key = { list[it].id }) { index ->
                        val invite = list[index]
                        // Each callback object is remembered on viewModel and invite, so it is
                        // reused across recompositions until either key changes.
                        InviteCard(
                            invite,
                            viewModel.configManager,
                            remember(viewModel, invite) { AcceptInviteLambda(viewModel, invite) },
                            remember(viewModel, invite) { RejectInviteLambda(viewModel, invite) }
                        )
                        Spacer(Modifier.height(Dimensions.spaceM))
                    }
                    if (hasMore) {
                        // The fixed key keeps the row's identity apart from the invite-id keys
                        // above it.
                        item(key = "invite_load_more") {
                            // Taps are ignored while a load runs. true asks for the received tab
                            // and false for the sent tab.
                            Box(
                                Modifier.fillMaxWidth()
                                    .clickable(enabled = !loadingMore.value) { viewModel.loadMoreInvites(selectedTab.value == 0) }
                                    .padding(vertical = Dimensions.spaceM),
                                contentAlignment = Alignment.Center
                            ) {
                                if (loadingMore.value) {
                                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                                } else {
                                    Text("加载更多", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Accepts (or, as admin, approves) the invite; the repository updates the stored list. */
internal class AcceptInviteLambda(private val viewModel: GroupViewModel, private val invite: GroupInviteEntity) : () -> Unit {
    /**
     * true selects accept. A null success message falls back to 已同意.
     */
    override fun invoke() = viewModel.handleInvite(
        invite.id, true,
        onSuccess = { msg -> PPToastManager.showSuccess(msg ?: "已同意") },
        onError = { PPToastManager.showError(it) }
    )
}

internal class RejectInviteLambda(private val viewModel: GroupViewModel, private val invite: GroupInviteEntity) : () -> Unit {
    /**
     * false selects reject. A null success message falls back to 已拒绝.
     */
    override fun invoke() = viewModel.handleInvite(
        invite.id, false,
        onSuccess = { msg -> PPToastManager.showSuccess(msg ?: "已拒绝") },
        onError = { PPToastManager.showError(it) }
    )
}

/** An invitation (joinMethod 0) names the inviter, a join request (joinMethod 1) the applicant. */
@Composable
fun InviteCard(
    invite: GroupInviteEntity,
    configManager: ConfigManager,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    // For joinMethod 1 the applicant is shown, falling back to the invitee's nickname when the
    // applicant's is null. Any other joinMethod shows the inviter.
    val who = if (invite.joinMethod == 1) invite.applicantNickname ?: invite.inviteeNickname else invite.inviterNickname
    // The avatar follows the same branch but has no invitee fallback.
    val avatarKey = if (invite.joinMethod == 1) invite.applicantAvatarKey else invite.inviterAvatarKey
    PPCard(modifier = Modifier.padding(vertical = Dimensions.spaceXS), shape = RoundedCornerShape(Dimensions.cornerL)) {
        Row(Modifier.fillMaxWidth().padding(Dimensions.spaceM), verticalAlignment = Alignment.CenterVertically) {
            PPAvatar(name = who.orEmpty(), size = 40.dp, fileKey = avatarKey, configManager = configManager)
            Spacer(Modifier.width(Dimensions.spaceM))
            Column(Modifier.weight(1f)) {
                Text(invite.groupName.orEmpty(), style = MaterialTheme.typography.titleSmall)
                // A non-blank message is appended after a full-width colon, for example "A
                // 邀请你加入：hi". A null name shows as empty.
                Text(
                    (if (invite.joinMethod == 1) "${who.orEmpty()} 申请加入" else "${who.orEmpty()} 邀请你加入") +
                        (invite.message?.takeIf { it.isNotBlank() }?.let { "：$it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Buttons appear only for incoming items this user can act on. Otherwise status 0
            // shows 等待处理 and any other status shows 已处理.
            if (invite.isIncoming && invite.canOperate) {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimensions.spaceS)) {
                    OutlinedButton(onClick = onReject) { Text("拒绝") }
                    Button(onClick = onAccept) { InviteActionLabel(invite) }
                }
            } else {
                Text(if (invite.status == 0) "等待处理" else "已处理", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
