/*
 * Sequencing rules for timeline sync: watermark classification, gap retry delay,
 * snapshot-versus-message recency, and cold-start anchor ordering.
 */
package com.example.ppim.data.repository

fun classifyTimelineSequence(
    seq: Long,
    watermark: Long
): TimelineSequenceDecision {
    require(seq > 0L) { "Timeline seq must be positive" }
    return when {
        seq <= watermark -> TimelineSequenceDecision.ALREADY_COMMITTED
        // With watermark 10: seq 11 is NEXT, 10 or less ALREADY_COMMITTED, 12 or more GAP.
        seq == watermark + 1L -> TimelineSequenceDecision.NEXT
        else -> TimelineSequenceDecision.GAP
    }
}

/**
 * Cooldown 5000, elapsed 1200, minimum 500 gives 3800; negative elapsed counts as zero.
 */
fun nextGapRetryDelayMillis(
    elapsedSinceLastSyncMs: Long,
    cooldownMs: Long,
    minimumRetryMs: Long
): Long = maxOf(
    minimumRetryMs,
    cooldownMs - elapsedSinceLastSyncMs.coerceAtLeast(0L)
)

fun shouldApplyConversationDerivation(
    enabled: Boolean,
    snapshotLastMsgIds: Map<Int, String>?,
    convId: Int,
    msgId: String
): Boolean {
    if (!enabled) return false

    // No map, entry or non-blank id means nothing to compare against, so derivation applies.
    val snapshotMsgId = snapshotLastMsgIds?.get(convId)
        ?.takeUnless { it.isBlank() }
        ?: return true

    // Longer ids are newer; ids of equal length compare lexicographically
    val msgIdTimestamp = msgId.length
    val snapshotTimestamp = snapshotMsgId.length
    return if (msgIdTimestamp != snapshotTimestamp) {
        msgIdTimestamp > snapshotTimestamp
    } else {
        msgId > snapshotMsgId
    }
}

/**
 * Runs [loadSnapshots] to completion before persisting [anchor].
 */
suspend fun persistColdStartAnchorAfterSnapshots(
    anchor: Long,
    loadSnapshots: suspend () -> Unit,
    persistAnchor: suspend (Long) -> Unit
) {
    // The anchor is persisted only if snapshot loading returns without throwing.
    loadSnapshots()
    persistAnchor(anchor)
}
