/*
 * Sorts message entities newest first by timestamp.
 */
package com.example.ppim.data.repository

import com.example.ppim.data.local.entity.MessageEntity

import kotlin.comparisons.compareValues

internal class MessageTimestampDescendingComparator : Comparator<MessageEntity> {
    override fun compare(left: MessageEntity, right: MessageEntity): Int {
        // The arguments are swapped, so left 5 and right 9 gives compareValues(9, 5) > 0, and 9
        // sorts first.
        return compareValues(right.timestamp, left.timestamp)
    }
}
