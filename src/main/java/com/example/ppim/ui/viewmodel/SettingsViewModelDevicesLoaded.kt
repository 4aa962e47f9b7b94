/*
 * Applies one loaded page of login devices to view model state, keeping the server's has-more flag
 * and next cursor, then clearing the loading flag.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.LoginDevicesResponse
import com.example.ppim.util.L

private fun SettingsViewModel.onDevicesLoaded(response: LoginDevicesResponse, loadMore: Boolean) {
    // With loadMore the page is appended to the shown list; otherwise it replaces it, and a null
    // items field counts as empty.
    if (loadMore) _devices.value = _devices.value + (response.items ?: emptyList())
    else _devices.value = response.items ?: emptyList()
    _devicesHasMore.value = response.has_more
    devicesNextCursor = response.next_cursor
    _devicesLoading.value = false
    L.d("SETTINGS: Devices loaded: ${response.items?.size}")
}
