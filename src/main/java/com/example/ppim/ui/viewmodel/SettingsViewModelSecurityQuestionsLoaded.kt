/*
 * Stores the loaded security questions status and clears its loading flag.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.dto.SecurityQuestionsStatusDto

private fun SettingsViewModel.onSecurityQuestionsLoaded(dto: SecurityQuestionsStatusDto) {
    _securityQuestions.value = dto
    _securityQuestionsLoading.value = false
}
