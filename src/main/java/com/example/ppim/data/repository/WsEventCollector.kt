/*
 * Handles each queued WebSocket event. It drops events from an old socket generation or from an
 * account epoch that is no longer current. Events without a sequence number go straight to item
 * processing. Sequenced events are committed against the synced watermark, and a gap or an error
 * puts the event in the gap buffer and schedules a gap sync.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.remote.ws.WsManager
import com.example.ppim.util.L
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class WsEventCollector(private val repository: ChatRepository) : FlowCollector<WsManager.WsEventEnvelope> {
    override suspend fun emit(value: WsManager.WsEventEnvelope) = with(repository) {
        if (!wsManager.isCurrentEventGeneration(value.socketGeneration)) {
            L.d("CHAT: Ignore event queued by obsolete WS generation")
            return@with
        }
        // Used only in the mismatch log; 0 is logged when no current user id is known.
        val currentUserId = accountManager.getCurrentUserId() ?: 0
        if (!accountManager.isCurrentAccountEpoch(value.ownerUserId, value.ownerEpoch)) {
            val eventType = value.json.get("type")?.asInt
            val eventSeq = value.json.get("seq")?.asLong
            L.w(
                "CHAT: ⚠️ WS 事件归属不符忽略 | owner=${value.ownerUserId} current=$currentUserId " +
                    "type=$eventType seq=$eventSeq"
            )
            return@with
        }

        val json = value.json
        val type = json.get("type")?.asInt ?: 0
        val seq = json.get("seq")?.asLong ?: 0L

        // A missing seq field also yields 0, so such events skip ordering, and their errors are
        // only logged, never buffered.
        if (seq == 0L) {
            try {
                processTimelineItem(type, seq, true, json, value.ownerUserId, value.ownerEpoch, value.conversationSnapshotLastMsgIds ?: emptyMap())
            } catch (e: Exception) {
                L.e("CHAT: WS Event process error", e)
            }
            return@with
        }

        try {
            when (commitTimelineEvent(
                value.ownerUserId,
                value.ownerEpoch,
                type,
                json,
                seq,
                isRealtime = true,
                expectedLastMsgIds = value.conversationSnapshotLastMsgIds,
                socketGeneration = value.socketGeneration
            )) {
                TimelineSequenceDecision.STALE_SOURCE ->
                    L.d("CHAT: Ignore Timeline event from obsolete WS generation")
                TimelineSequenceDecision.GAP -> {
                    val localSeq = accountManager.getLastSyncedSeq(value.ownerUserId)
                    // Counts the missing sequences: local 10 and received 15 give 4, which logs a
                    // warning, while 1 to 3 log at debug level.
                    val gap = seq - localSeq - 1
                    if (gap <= 3) {
                        L.d("CHAT: Seq gap detected (minor) | local=$localSeq received=$seq gap=$gap")
                    } else {
                        L.w("CHAT: Seq gap detected | local=$localSeq received=$seq gap=$gap")
                    }
                    bufferGapEvent(value)
                    scheduleGapSync()
                }
                TimelineSequenceDecision.NEXT,
                TimelineSequenceDecision.ALREADY_COMMITTED -> {
                    // The buffer is drained after each in-order or already committed event, giving
                    // buffered later events a chance to apply.
                    drainGapBuffer()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation passes through instead of buffering the event.
            throw e
        } catch (e: Exception) {
            // Keep the event for gap recovery; the synced watermark is left untouched
            bufferGapEvent(value)
            scheduleGapSync()
            L.e(
                "CHAT: WS Event process error; watermark retained at " +
                    "${accountManager.getLastSyncedSeq(value.ownerUserId)}",
                e
            )
        }
    }
}
