/*
 * Ends the real-name status load by clearing its loading flag and logging whether the response
 * reports verified.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.RealNameStatusResponse
import com.example.ppim.util.L

private fun SettingsViewModel.onRealNameStatusLoaded(response: RealNameStatusResponse) {
    _realNameLoading.value = false
    L.d("SETTINGS: Real name status loaded, verified=${response.verified}")
}
