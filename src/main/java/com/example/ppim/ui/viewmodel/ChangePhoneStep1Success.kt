/*
 * Advances _phoneBindState to step 2 after the first phone-change step succeeds, storing message
 * as the phone and ending loading before calling onSuccess.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.util.L

internal suspend fun changePhoneStep1Success(
    viewModel: SettingsViewModel,
    onSuccess: (String) -> Unit,
    message: String
) {
    viewModel._phoneBindState.value =
        viewModel._phoneBindState.value.copy(
            step = 2,
            changeToken = "",
            phone = message,
            isLoading = false
        )
    L.d("SETTINGS: Change phone step1 success")
    onSuccess(message)
}
