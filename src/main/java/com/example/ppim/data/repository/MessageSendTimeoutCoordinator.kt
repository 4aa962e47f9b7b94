/*
 * Runs one delayed timeout coroutine per owner snapshot and message id. After the wait it calls
 * onTimeout if the owner is still active, and it reports any non-cancellation exception to
 * onFailure. schedule builds a lazy job, registers it under the lock and then starts it; a
 * completion handler later removes it from both maps. latestByKey keeps the newest job per key,
 * while inFlight maps each registered job back to its key. The cancel methods choose jobs by a key
 * predicate, remove them from latestByKey under the lock, and cancel them after releasing it.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class MessageSendTimeoutCoordinator(
    private val scope: CoroutineScope,
    private val isOwnerActive: (AccountEpochSnapshot) -> Boolean,
    private val onTimeout: suspend (AccountEpochSnapshot, String) -> Unit,
    private val onFailure: (AccountEpochSnapshot, String, Exception) -> Unit,
    private val waitForTimeout: suspend (Long) -> Unit = { delay(it) }
) {
    private data class TimeoutKey(
        val owner: AccountEpochSnapshot,
        val messageId: String
    )

    private val lock = Any()
    private val latestByKey = mutableMapOf<TimeoutKey, Job>()
    private val inFlight = mutableMapOf<Job, TimeoutKey>()

    fun schedule(
        owner: AccountEpochSnapshot,
        messageId: String,
        timeoutMillis: Long
    ): Job {
        require(owner.userId > 0)
        require(messageId.isNotBlank())
        require(timeoutMillis > 0)

        val key = TimeoutKey(owner, messageId)
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                waitForTimeout(timeoutMillis)
                // The owner is checked again after the wait, so an owner that became inactive
                // meanwhile gets no callback.
                if (!isOwnerActive(owner)) return@launch
                onTimeout(owner, messageId)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                onFailure(owner, messageId, exception)
            }
        }
        /**
         * This runs however the job ends. The two-argument remove only deletes an entry still
         * mapped to this job, so if job A was replaced by B, A's completion leaves B registered.
         */
        job.invokeOnCompletion {
            synchronized(lock) {
                latestByKey.remove(key, job)
                inFlight.remove(job)
            }
        }

        // The job is registered before it starts; any earlier job for the same key gets replaced.
        var shouldStart = false
        var replaced: Job? = null
        synchronized(lock) {
            if (isOwnerActive(owner)) {
                inFlight[job] = key
                replaced = latestByKey.put(key, job)
                shouldStart = true
            }
        }

        /**
         * A lazy job cancelled before starting completes right away without running its body.
         */
        if (!shouldStart) {
            job.cancel()
            return job
        }

        replaced?.cancel()
        job.start()
        return job
    }

    // If several owners share a message id, the first key in insertion order wins.
    fun ownerForMessage(messageId: String): AccountEpochSnapshot? = synchronized(lock) {
        latestByKey.keys
            .firstOrNull { key -> key.messageId == messageId }
            ?.owner
    }

    fun cancel(owner: AccountEpochSnapshot, messageId: String) {
        cancelMatching { key -> key.owner == owner && key.messageId == messageId }
    }

    fun cancelForMessage(ownerUserId: Int, messageId: String) {
        cancelMatching { key -> key.owner.userId == ownerUserId && key.messageId == messageId }
    }

    fun cancelStaleExcept(activeOwner: AccountEpochSnapshot?) {
        // A null activeOwner matches every key and cancels all jobs.
        cancelMatching { key -> key.owner != activeOwner }
    }

    fun cancelAll() {
        cancelMatching { true }
    }

    suspend fun cancelForUserThroughEpochAndJoin(ownerUserId: Int, retiredThroughEpoch: Long) {
        // For example, with jobs at epochs 3 and 5 and retiredThroughEpoch 4, only the epoch-3 job
        // is cancelled.
        cancelAndJoinMatching { key ->
            key.owner.userId == ownerUserId && key.owner.epoch <= retiredThroughEpoch
        }
    }

    private fun cancelMatching(predicate: (TimeoutKey) -> Boolean) {
        val jobs = synchronized(lock) {
            val matching = inFlight.entries
                .filter { predicate(it.value) }
                .map { it.key }
            // Only latestByKey is cleared here; inFlight entries are removed by each job's
            // completion handler.
            matching.forEach { job -> inFlight[job]?.let { key -> latestByKey.remove(key, job) } }
            matching
        }
        jobs.forEach { it.cancel() }
    }

    private suspend fun cancelAndJoinMatching(predicate: (TimeoutKey) -> Boolean) {
        val jobs = synchronized(lock) {
            val matching = inFlight.entries
                .filter { predicate(it.value) }
                .map { it.key }
            matching.forEach { job -> inFlight[job]?.let { key -> latestByKey.remove(key, job) } }
            matching
        }
        jobs.forEach { it.cancel() }
        // Waiting on the jobs means any callback already running has finished before this returns.
        jobs.joinAll()
    }
}
