/*
 * Reacts to account identity changes by bumping the session epoch and clearing all account state,
 * ignoring emissions equal to the last observed identity.
 */
package com.example.ppim.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class AccountChangeCollector(
  private val viewModel: DynamicPostViewModel,
) : FlowCollector<Pair<Int, String>?> {
  override suspend fun emit(value: Pair<Int, String>?) {
      if (value != viewModel.observedAccountIdentity) {
          viewModel.observedAccountIdentity = value
          viewModel.sessionEpoch = viewModel.epochCounter.incrementAndGet()
          viewModel.clearAllAccountState()
      }
  }
}
