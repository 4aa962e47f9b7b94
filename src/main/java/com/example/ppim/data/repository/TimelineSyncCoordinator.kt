/*
 * Runs timeline sync blocks one at a time on one Mutex. Each launched job is recorded with the
 * account snapshot it was started for, so jobs can later be cancelled by owner. run keeps the
 * caller suspended until its own block ends. The cancel methods pick their jobs from that record,
 * and only cancelForOwnerAndJoin waits for them.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.AccountEpochSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 串行执行时间线同步：同一时刻只跑一个同步块，账号切换或登出时取消不再属于当前账号代次的同步。
 */
internal class TimelineSyncCoordinator(
    private val isOwnerActive: (AccountEpochSnapshot) -> Boolean,
) {
    enum class Kind { WARM, GAP, RECOVERY }

    private val mutex = Mutex()
    private val lock = Any()
    private val running = mutableMapOf<Job, AccountEpochSnapshot>()

    /**
     * Runs [block] after any sync already running; with [replaceRunning] the running ones are
     * cancelled first. Returns when the block has finished.
     */
    suspend fun run(owner: AccountEpochSnapshot, kind: Kind, replaceRunning: Boolean, block: suspend () -> Unit) {
        if (replaceRunning) cancelMatching { true }
        coroutineScope {
            val job = launch { mutex.withLock { block() } }
            synchronized(lock) { running[job] = owner }
            // The handler is attached after the put because a job that has already completed runs
            // its handler at once. In the other order, a finished job would be removed before it
            // was added and would stay in the map.
            job.invokeOnCompletion { synchronized(lock) { running.remove(job) } }
        }
    }

    fun cancelStale() {
        cancelMatching { !isOwnerActive(it) }
    }

    suspend fun cancelForOwnerAndJoin(owner: AccountEpochSnapshot) {
        cancelMatching { it == owner }.joinAll()
    }

    private fun cancelMatching(predicate: (AccountEpochSnapshot) -> Boolean): List<Job> {
        // The keys are copied while lock is held. cancel then works on a snapshot outside the
        // lock, and completion handlers that remove entries never change the map while it is being
        // filtered.
        val jobs = synchronized(lock) { running.filterValues(predicate).keys.toList() }
        jobs.forEach { it.cancel() }
        return jobs
    }
}
