package com.example.ppim.data.repository

/**
 * Tracks when we last updated each member's cache.
 */
internal class MemberCacheUpdateTimes : LinkedHashMap<String, Long>(128, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>): Boolean = size > 500
}
