/*
 * Watches connection state and triggers one authoritative refresh per reconnect that follows a
 * disconnect, using a shared boolean flag between emissions.
 */
package com.example.ppim.ui.viewmodel

import com.example.ppim.data.remote.ws.WsManager
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class ConnectionRecoveryCollector(
  private val disconnected: Ref.BooleanRef,
  private val viewModel: DynamicPostViewModel,
) : FlowCollector<WsManager.ConnectionState> {
  override suspend fun emit(value: WsManager.ConnectionState) {
      when (value) {
          // Reload once the connection comes back after a disconnect.
          WsManager.ConnectionState.CONNECTED -> if (disconnected.element) {
              disconnected.element = false
              viewModel.refreshAuthoritative()
          }
          // Only DISCONNECTED sets the flag; other states leave it alone, so CONNECTED without a
          // prior disconnect refreshes nothing.
          WsManager.ConnectionState.DISCONNECTED -> disconnected.element = true
          else -> Unit
      }
  }
}
