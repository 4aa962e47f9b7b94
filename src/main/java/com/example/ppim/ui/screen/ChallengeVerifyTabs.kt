package com.example.ppim.ui.screen

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Index 0 selects the first tab and 1 the second; other values select neither.
 */
@Composable
private fun ChallengeVerifyTabs(selectedTab: MutableState<Int>) {
    Tab(
        selected = selectedTab.value == 0,
        onClick = { selectedTab.value = 0 },
        text = { TabLabelOne() }
    )
    Tab(
        selected = selectedTab.value == 1,
        onClick = { selectedTab.value = 1 },
        text = { TabLabelTwo() }
    )
}
