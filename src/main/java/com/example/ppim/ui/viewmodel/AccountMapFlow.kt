/*
 * A cold flow that maps an AccountInfo flow into userId-token pairs; each collect re-collects the
 * source through AccountMapCollector.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AccountMapFlow(
  private val source: Flow<AccountInfo?>,
) : Flow<Pair<Int, String>?> {
  override suspend fun collect(collector: FlowCollector<Pair<Int, String>?>) {
      source.collect(AccountMapCollector(collector))
  }
}
