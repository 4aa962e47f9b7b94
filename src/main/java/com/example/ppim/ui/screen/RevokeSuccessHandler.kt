/*
 * After a successful revoke, shows the message as a success toast and reloads the sessions page
 * data.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.components.PPToastManager
import com.example.ppim.ui.viewmodel.SettingsViewModel

internal class RevokeSuccessHandler(
    private val viewModel: SettingsViewModel
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        // A null message skips the toast, but the refresh below still runs.
        message?.let(PPToastManager::showSuccess)
        loginSessionsPageRefreshData(viewModel)
    }
}
