package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.ppim.data.remote.dto.DynamicPostRedDot

class BadgeContainer(private val redDot: State<DynamicPostRedDot?>) {
    @Composable
    fun BoxScope.Content() {
        if (redDot.readRedDot().unread_interaction_count > 0) {
            val countText = BadgeCountText(redDot)
            Badge { with(countText) { Content() } }
        }
    }
}
