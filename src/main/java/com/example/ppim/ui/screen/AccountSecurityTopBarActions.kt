/*
 * Renders the top-bar actions of an account-security screen, chosen by a shared nullable page
 * index. When no page is selected, it shows an overflow menu. The menu's items get both the menu's
 * expanded state and the page state as MutableState objects. For pages 1, 2, 3 and 6, it shows one
 * refresh button that calls the matching view-model load method. That button is disabled while the
 * matching loading flow is true. Any other page value shows no action.
 */
package com.example.ppim.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.example.ppim.ui.viewmodel.SettingsViewModel

/**
 * The caller owns the page state; this class reads its value and passes the same MutableState on
 * to the dropdown items.
 */
internal class AccountSecurityTopBarActions(
    private val viewModel: SettingsViewModel,
    private val currentPageState: MutableState<Int?>
) {
    @Composable
    fun RowScope.invoke() {
        val page = currentPageState.value
        when (page) {
            null -> {
                // This state is remembered only while the null branch is composed, so leaving and
                // returning to this branch starts the menu collapsed again.
                val menuExpandedState = remember { mutableStateOf(false) }
                var menuExpanded by menuExpandedState
                Box {
                    IconButton(onClick = { menuExpanded = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Знак") }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // The whole MutableState objects are passed rather than their values, so
                        // the items can read and set them directly.
                        AccountSecurityDropdownItems(
                            menuExpanded = menuExpandedState,
                            currentPageState = currentPageState
                        )
                    }
                }
            }
            1 -> {
                val isLoading by viewModel.sessionsLoading.collectAsState()
                // Keyed on viewModel, so the same lambda instance survives recompositions; the
                // trailing Unit fixes the lambda's type to () -> Unit whatever loadSessions
                // returns.
                val loadSessions = remember(viewModel) {
                    {
                        viewModel.loadSessions()
                        Unit
                    }
                }
                // While loading is true the button ignores taps, so a second load of this section
                // cannot start from here; the icon receives the same flag.
                IconButton(onClick = loadSessions, enabled = !isLoading) {
                    SessionsIcon(isLoading)
                }
            }
            2 -> {
                val isLoading by viewModel.authLogsLoading.collectAsState()
                val loadAuthLogs = remember(viewModel) {
                    {
                        viewModel.loadAuthLogs()
                        Unit
                    }
                }
                IconButton(onClick = loadAuthLogs, enabled = !isLoading) {
                    AuthLogsIcon(isLoading)
                }
            }
            3 -> {
                val isLoading by viewModel.devicesLoading.collectAsState()
                val loadDevices = remember(viewModel) {
                    {
                        viewModel.loadDevices()
                        Unit
                    }
                }
                IconButton(onClick = loadDevices, enabled = !isLoading) {
                    DevicesIcon(isLoading)
                }
            }
            // Pages 4, 5 and any other index match no branch, so nothing is rendered for them.
            6 -> {
                val isLoading by viewModel.trustedDevicesLoading.collectAsState()
                val loadTrustedDevices = remember(viewModel) {
                    {
                        viewModel.loadTrustedDevices()
                        Unit
                    }
                }
                IconButton(onClick = loadTrustedDevices, enabled = !isLoading) {
                    TrustedDevicesIcon(isLoading)
                }
            }
        }
    }
}
