/*
 * Turns each account-switch event into a CallViewModel.onForceOffline call; the event's contents
 * are never read.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountSwitchEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AccountSwitchCollector(
    private val viewModel: CallViewModel
) : FlowCollector<AccountSwitchEvent> {
    override suspend fun emit(value: AccountSwitchEvent) {
        viewModel.onForceOffline()
    }
}
