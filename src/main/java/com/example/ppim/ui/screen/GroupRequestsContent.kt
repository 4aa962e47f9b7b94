/*
 * Shows group invites in two tabs: tapping a tab writes its index into the caller's MutableState,
 * and that same index chooses the list, the has-more flag and the value passed to onLoadMore. Each
 * invite is drawn as a card whose only content is a button labelled by InviteActionLabel.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.ppim.data.local.entity.GroupInviteEntity
import com.example.ppim.ui.components.PPCard
import com.example.ppim.ui.components.PPEmptyState
import com.example.ppim.ui.components.PPLoadingIndicator
import com.example.ppim.ui.theme.Dimensions

@Composable
private fun GroupRequestsContent(
    paddingValues: PaddingValues,
    tabs: List<String>,
    selectedTab: MutableState<Int>,
    incomingInvites: List<GroupInviteEntity>,
    outgoingInvites: List<GroupInviteEntity>,
    receivedHasMore: Boolean,
    sentHasMore: Boolean,
    loadingMore: Boolean,
    onLoadMore: (Int) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
    ) {
        TabRow(
            selectedTabIndex = selectedTab.value,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab.value == index,
                    onClick = { selectedTab.value = index },
                    text = {
                        val count = if (selectedTab.value == 0) incomingInvites.size else outgoingInvites.size
                        Text(if (count > 0 && index == selectedTab.value) "$title ($count)" else title)
                    },
                )
            }
        }

        // Any index other than 0 or 1 falls to an empty list and so to the empty state.
        val currentList = when (selectedTab.value) {
            0 -> incomingInvites
            1 -> outgoingInvites
            else -> emptyList()
        }

        if (currentList.isEmpty()) {
            // The title indexes tabs by the selected value, so tabs must hold an entry at every
            // index that can be selected or this throws.
            PPEmptyState(
                title = "暂无${tabs[selectedTab.value]}申请或邀请",
                icon = "\uD83D\uDCED",
                subtitle = "",
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Dimensions.pagePaddingHorizontal),
            ) {
                // Invite ids are used as item keys, so they must be unique within one list.
                items(currentList, key = { it.id }) { invite ->
                    InviteCard(invite, onClick = {})
                }

                // 加载更多
                val showLoadMore = if (selectedTab.value == 0) receivedHasMore else sentHasMore
                // This sits inside the non-empty branch, so a tab whose list is empty never shows
                // a load-more row, even when its has-more flag is true.
                if (showLoadMore) {
                    item(key = "invite_load_more") {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = Dimensions.spaceX3),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A single loadingMore flag serves both tabs; while it is true, the
                            // button is replaced by a spinner, so it cannot be tapped again until
                            // loading ends.
                            if (loadingMore) {
                                PPLoadingIndicator()
                            } else {
                                // The tab index is read when the button is clicked, telling the
                                // caller which list to page.
                                TextButton(onClick = { onLoadMore(selectedTab.value) }) {
                                    Text("加载更多")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun InviteCard(
    invite: GroupInviteEntity,
    onClick: () -> Unit,
) {
    PPCard(
        modifier = Modifier.padding(vertical = Dimensions.spaceXS),
        shape = RoundedCornerShape(Dimensions.cornerL),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Dimensions.spaceX3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(onClick = onClick) {
                // Button content is a RowScope, which is what lets the RowScope extension
                // InviteActionLabel be called here.
                InviteActionLabel(invite)
            }
        }
    }
}
