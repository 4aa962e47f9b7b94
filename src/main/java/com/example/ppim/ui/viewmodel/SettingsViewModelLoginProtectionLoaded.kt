/*
 * Stores the loaded login protection settings and clears their loading flag.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.LoginProtectionDto

private fun SettingsViewModel.onLoginProtectionLoaded(dto: LoginProtectionDto) {
    _loginProtection.value = dto
    _loginProtectionLoading.value = false
}
