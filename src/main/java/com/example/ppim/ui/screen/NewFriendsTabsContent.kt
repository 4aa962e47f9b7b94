/*
 * Draws one tab per title, with the selected index held in a MutableState shared with the caller:
 * a click stores that tab's index, and each label reads it back to choose bold primary text or
 * normal muted text.
 */
package com.example.ppim.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Tabs 内容 lambda
 * NewFriendsTabsContent - NewFriendsScreen 辅助类
 */
internal class NewFriendsTabsContent(
    private val tabs: List<String>,
    private val selectedTab: MutableState<Int>
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // List position is the tab index, so tabs = [A, B] gives A index 0.
        tabs.forEachIndexed { index, title ->
            Tab(
                selected = selectedTab.value == index,
                onClick = { selectedTab.value = index },
                text = { NewFriendsTabLabel(index, title, selectedTab) }
            )
        }
    }
}

/** 选中的标签加粗并用主色。 */
@Composable
private fun NewFriendsTabLabel(index: Int, title: String, selectedTab: MutableState<Int>) {
    // Reading the state here lets the label restyle whenever the selection changes.
    val selected = selectedTab.value == index
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
