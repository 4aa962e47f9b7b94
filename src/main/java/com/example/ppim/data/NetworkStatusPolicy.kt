/*
 * Derives the app status from the owner's failure reports, the foreground session and network
 * availability, holding new failures back during a grace window after an owner switch or a new
 * foreground cycle. Between calls, a failure episode that has been shown stays confirmed and
 * visible, even through later grace windows, until its episode changes or the owner switches.
 */
package com.example.ppim.data

class NetworkStatusPolicy {
    data class Result(
        val status: AppStatus,
        val wakeAt: Long? = null
    )

    private var owner: NetworkStatusOwner? = null
    private var cycle: Long = -1L
    private var graceUntil: Long = 0L
    private var confirmedConnection: Long? = null
    private var confirmedSync: Long? = null

    fun evaluate(
        now: Long,
        currentOwner: NetworkStatusOwner?,
        foreground: ForegroundSession,
        networkAvailable: Boolean,
        failures: NetworkFailures
    ): Result {
        val switched = owner != currentOwner
        if (switched) {
            owner = currentOwner
            confirmedConnection = null
            confirmedSync = null
        }

        // Failures are held back for 10 seconds after an owner switch or a new foreground cycle
        if (switched || cycle != foreground.cycle) {
            cycle = foreground.cycle
            // For example, a cycle started at 1000 gives graceUntil 11000. An owner switch counts
            // from now instead.
            graceUntil = (if (switched) now else foreground.startedAt) + 10_000L
        }

        // Reports for another owner count as no failure.
        val connection = failures.takeIf { it.owner == owner }?.connection
        val sync = failures.takeIf { it.owner == owner }?.sync

        // A changed or cleared episode has to wait out the grace window again before it is shown.
        if (connection?.episode != confirmedConnection) {
            confirmedConnection = null
        }
        if (sync?.episode != confirmedSync) {
            confirmedSync = null
        }

        if (owner == null || !foreground.active) {
            return Result(AppStatus.READY)
        }

        if (!networkAvailable) {
            return Result(AppStatus.DISCONNECTED)
        }

        // While a connection failure is visible, the sync check is skipped, so a sync episode can
        // become confirmed only when there is no visible anomaly.
        val anomaly = visible(now, foreground, connection, confirmedConnection)
        if (anomaly) {
            confirmedConnection = connection?.episode
        } else if (visible(now, foreground, sync, confirmedSync)) {
            confirmedSync = sync?.episode
        }

        val status = when {
            connection != null && confirmedConnection == connection.episode -> AppStatus.ANOMALY
            sync != null && confirmedSync == sync.episode -> AppStatus.SYNC_ISSUE
            else -> AppStatus.READY
        }
        // A failure seen at 2000 gives READY with wakeAt 11000. Calling again at 11000 yields
        // ANOMALY.
        val inGrace = now < graceUntil &&
            (eligible(foreground, connection) || eligible(foreground, sync))

        return Result(
            status,
            wakeAt = graceUntil.takeIf { inGrace }
        )
    }

    /**
     * Failures observed before the session started never become visible unless they were already
     * confirmed.
     */
    private fun eligible(session: ForegroundSession, failure: NetworkFailure?): Boolean {
        return failure != null && failure.observedAt >= session.startedAt
    }

    private fun visible(
        now: Long,
        session: ForegroundSession,
        failure: NetworkFailure?,
        confirmed: Long?
    ): Boolean {
        failure ?: return false
        return failure.episode == confirmed || (eligible(session, failure) && now >= graceUntil)
    }
}
