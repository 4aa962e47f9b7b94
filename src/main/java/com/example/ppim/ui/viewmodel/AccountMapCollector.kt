/*
 * Converts each account emission to a userId-token pair, or null when there is no account, and
 * forwards it downstream.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.local.AccountInfo
import kotlinx.coroutines.flow.FlowCollector

class AccountMapCollector(
  private val collector: FlowCollector<Pair<Int, String>?>,
) : FlowCollector<AccountInfo?> {
  override suspend fun emit(account: AccountInfo?) {
          collector.emit(account?.let { it.userId to it.token })
      }
}
