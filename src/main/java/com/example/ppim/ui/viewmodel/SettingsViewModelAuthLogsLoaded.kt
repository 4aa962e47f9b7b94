/*
 * Applies one loaded page of auth logs to view model state, keeping the server's has-more flag and
 * next cursor, then clearing the loading flag.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.AuthLogsResponse
import com.example.ppim.util.L

private fun SettingsViewModel.onAuthLogsLoaded(response: AuthLogsResponse, loadMore: Boolean) {
    // With loadMore the page is appended to the shown list; otherwise it replaces it, and a null
    // items field counts as empty.
    if (loadMore) _authLogs.value = _authLogs.value + (response.items ?: emptyList())
    else _authLogs.value = response.items ?: emptyList()
    _authLogsHasMore.value = response.has_more
    authLogsNextCursor = response.next_cursor
    _authLogsLoading.value = false
    L.d("SETTINGS: Auth logs loaded: ${response.items?.size}")
}
