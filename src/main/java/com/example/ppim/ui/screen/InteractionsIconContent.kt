package com.example.ppim.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.ppim.data.remote.dto.DynamicPostRedDot

class InteractionsIconContent(private val redDot: State<DynamicPostRedDot?>) {
    @Composable
    fun Content() {
        val badge = BadgeContainer(redDot)
        BadgedBox(
            badge = {
                with(badge) { Content() }
            }
        ) {
            Icon(Icons.Default.Notifications, contentDescription = "消息")
        }
    }
}
