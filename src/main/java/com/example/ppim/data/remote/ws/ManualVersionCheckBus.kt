/*
 * Singleton bus for manual update-check results: emit pushes an event, collectors of events
 * receive it, and collectors that subscribe later miss earlier events.
 */
package com.example.ppim.data.remote.ws

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 手动更新检查结果事件总线。
 */
@Singleton
class ManualVersionCheckBus @Inject constructor() {

    /** 无 replay，额外缓冲 4 条；缓冲满时 tryEmit 丢弃新事件。 */
    private val _events = MutableSharedFlow<ClientUpgradeEvent>(extraBufferCapacity = 4)

    val events: SharedFlow<ClientUpgradeEvent> = _events.asSharedFlow()

    fun emit(event: ClientUpgradeEvent) {
        // Non-suspending, so it can be called outside coroutines; its Boolean result is discarded.
        _events.tryEmit(event)
    }
}
