/*
 * Requests notification permission when this composable enters composition and logs a debug
 * message if it is granted.
 */
package com.example.ppim.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.example.ppim.util.L

/**
 * Requests the notification permission once for the lifetime of the current composition.
 */
@Composable
fun RequestNotificationPermissionEffect() {
    val requester = rememberPermissionRequester()
    var requested by remember { mutableStateOf(false) }
    // A Unit key launches this block only when the composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (!requested) {
            // The flag is set before calling the requester, so it holds even if no callback ever
            // runs.
            requested = true
            requester.request(
                scene = PermissionScene.NOTIFICATION,
                onGranted = { L.d("Notification permission granted") }
            )
        }
    }
}
