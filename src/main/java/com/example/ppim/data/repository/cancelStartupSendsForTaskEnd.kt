/*
 * Cancels an account's pending startup sends at task end. It does nothing when there is no owner
 * snapshot, and it logs ordinary failures instead of throwing them.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import com.example.ppim.util.L

import java.util.concurrent.CancellationException

internal suspend fun ChatRepository.cancelStartupSendsForTaskEnd(
    owner: AccountEpochSnapshot?,
    generation: Long
) {
    val snapshot = owner ?: return
    try {
        cancelStartupSends(snapshot.userId, generation = generation)
    } catch (error: CancellationException) {
        // This rethrows cancellation so coroutine cancellation still propagates; otherwise the
        // general Exception catch would swallow it.
        throw error
    } catch (error: Exception) {
        L.e(
            "CHAT-SEND task_end cleanup failed owner=${snapshot.userId}/${snapshot.epoch}",
            error
        )
    }
}
