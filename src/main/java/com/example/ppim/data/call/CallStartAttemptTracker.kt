/*
 * Tracks the one outgoing call-start attempt in progress and remembers recently cancelled client
 * call ids, so that a later ringing notice can be classed as current, stale or unknown. Each begin
 * gets a rising generation number, and replacing or cancelling an attempt moves its id into a
 * bounded cancelled set.
 */
package com.example.ppim.data.call

class CallStartAttemptTracker {
    data class Attempt(val generation: Long, val clientCallId: String)

    enum class RingingDisposition {
        CURRENT,
        CANCEL_STALE,
        IGNORE,
    }

    private var nextGeneration = 0L
    private var current: Attempt? = null
    private val cancelledClientIds = LinkedHashSet<String>()

    /**
     * Returns null rather than replacing an attempt already in progress.
     */
    fun tryBegin(clientCallId: String): Attempt? =
        if (current != null) null else begin(clientCallId)

    fun begin(clientCallId: String): Attempt {
        current?.let(::rememberCancelled)
        nextGeneration += 1
        return Attempt(nextGeneration, clientCallId).also { current = it }
    }

    /**
     * Compares the generation as well as the id, so an attempt that was superseded under the same
     * id no longer counts as current.
     */
    fun isCurrent(attempt: Attempt): Boolean = current == attempt

    fun currentClientCallId(): String? = current?.clientCallId

    fun cancelCurrent(): Attempt? {
        val active = current ?: return null
        rememberCancelled(active)
        current = null
        return active
    }

    fun clearCurrent(markCancelled: Boolean = false) {
        if (markCancelled) current?.let(::rememberCancelled)
        current = null
    }

    fun classifyRinging(clientCallId: String?): RingingDisposition = when {
        clientCallId.isNullOrBlank() -> RingingDisposition.IGNORE
        current?.clientCallId == clientCallId -> RingingDisposition.CURRENT
        // remove consumes the id, so a second ringing for the same stale id is ignored.
        cancelledClientIds.remove(clientCallId) -> RingingDisposition.CANCEL_STALE
        else -> RingingDisposition.IGNORE
    }

    private fun rememberCancelled(attempt: Attempt) {
        cancelledClientIds += attempt.clientCallId
        // Keeps at most 32 ids and drops the earliest inserted; re-adding an id already present
        // does not move it.
        while (cancelledClientIds.size > MAX_CANCELLED_ATTEMPTS) {
            cancelledClientIds.remove(cancelledClientIds.first())
        }
    }

    private companion object {
        const val MAX_CANCELLED_ATTEMPTS = 32
    }
}
