/*
 * Revokes the session for a token through the view model, pairing a new success handler with the
 * shared error handler.
 */
package com.example.ppim.ui.screen

import com.example.ppim.ui.viewmodel.SettingsViewModel

internal class RevokeSessionHandler(
    private val viewModel: SettingsViewModel
) : (String) -> Unit {
    override fun invoke(token: String) {
        viewModel.revokeSession(
            token,
            RevokeSuccessHandler(viewModel),
            RevokeErrorHandler
        )
    }
}
