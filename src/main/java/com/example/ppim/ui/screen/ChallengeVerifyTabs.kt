/*
 * Draws two tabs driven by one caller-owned MutableState index: clicking a tab writes its index,
 * and recomposition then marks the matching tab selected.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ChallengeVerifyTabs(selectedTab: MutableState<Int>) {
    // Index 0 selects this tab; any value other than 0 or 1 leaves both tabs unselected.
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

@Composable
private fun TabLabelOne() {
    // Both labels use the same vertical padding so the two tabs stay the same height.
    Text("短信验证", modifier = Modifier.padding(vertical = 12.dp))
}

@Composable
private fun TabLabelTwo() {
    Text("密保验证", modifier = Modifier.padding(vertical = 12.dp))
}
