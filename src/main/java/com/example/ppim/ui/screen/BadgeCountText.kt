package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.ppim.data.remote.dto.DynamicPostRedDot

class BadgeCountText(private val redDot: State<DynamicPostRedDot?>) {
    @Composable
    fun RowScope.Content() {
        val count = redDot.readRedDot().unread_interaction_count
        Text(if (count > 99) "99+" else count.toString())
    }
}
