package com.example.ppim.ui.screen

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ppim.ui.viewmodel.DynamicPostFeedTab

internal class FeedTabs(private val selectedTab: MutableState<DynamicPostFeedTab>) {
    @Composable
    fun Content() {
        Tab(
            selected = readSelectedTab(selectedTab) == DynamicPostFeedTab.FRIENDS,
            onClick = { writeSelectedTab(selectedTab, DynamicPostFeedTab.FRIENDS) },
            text = { Text("好友圈") },
        )
        Tab(
            selected = readSelectedTab(selectedTab) == DynamicPostFeedTab.FAVORITES,
            onClick = { writeSelectedTab(selectedTab, DynamicPostFeedTab.FAVORITES) },
            text = { Text("我的收藏") },
        )
    }
}
