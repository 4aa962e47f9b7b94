/*
 * Outcomes of checking a timeline sequence against the committed watermark.
 */
package com.example.ppim.data.repository

enum class TimelineSequenceDecision {
    STALE_SOURCE,
    ALREADY_COMMITTED,
    NEXT,
    GAP
}
