/*
 * Replaces the session list with the loaded one, clears the loading flag and logs the count.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.LoginSessionDto
import com.example.ppim.util.L

private fun SettingsViewModel.onSessionsLoaded(list: List<LoginSessionDto>) {
    _sessions.value = list
    _sessionsLoading.value = false
    L.d("SETTINGS: Sessions loaded: ${list.size}")
}
