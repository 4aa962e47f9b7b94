/*
 * Reacts to each account switch event from a flow by disconnecting the WsManager, so the previous
 * account's connection is dropped.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.local.AccountSwitchEvent
import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

/** 账号切换事件收集器 */
internal class AccountSwitchCollector(
    private val manager: WsManager
) : FlowCollector<AccountSwitchEvent> {
    override suspend fun emit(value: AccountSwitchEvent) {
        L.d("WS: Account switched to ${value.userId}, disconnecting old connection...")
        manager.disconnect()
    }
}
