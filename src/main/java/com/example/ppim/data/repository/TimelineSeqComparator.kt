package com.example.ppim.data.repository

import com.example.ppim.data.remote.dto.TimelineItem

/**
 * Orders timeline items by their sequence number.
 */
internal class TimelineSeqComparator : Comparator<TimelineItem> {
    /**
     * Ascending order: a lower seq sorts first.
     */
    override fun compare(o1: TimelineItem, o2: TimelineItem): Int = compareValues(o1.seq, o2.seq)
}
