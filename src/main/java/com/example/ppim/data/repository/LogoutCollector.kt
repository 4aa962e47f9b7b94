/*
 * Handles each logout signal, and unlike an account switch it cancels every send timeout. Setting
 * the observed user and epoch to null means a later account-switch event finds no observation to
 * tear down.
 */
package com.example.ppim.data.repository

import com.example.ppim.util.L
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听 logout 事件，取消正在运行的 sync / 消息发送超时 / wsObservation 任务，并清理内存缓存。
 */
internal class LogoutCollector(
    private val repository: ChatRepository
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        L.d("CHAT: Logout event received — cancelling in-flight jobs")
        repository.syncCoordinator.cancelStale()
        repository.messageSendTimeoutCoordinator.cancelAll()
        repository.wsObservationJob?.cancel()
        repository.wsObservationUserId = null
        repository.wsObservationEpoch = null
        repository.clearMemoryCache()
        repository.startupReconciledOwners
            .removeAll { it != repository.accountManager.getAccountEpochSnapshot() }
    }
}
