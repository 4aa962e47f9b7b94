package com.example.ppim.data.repository

import com.example.ppim.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map the FriendEntity flow into a Pair of online + lastSeen.
 */
internal class FriendPresenceMapCollector(
    private val collector: FlowCollector<Pair<Boolean, String?>?>,
) : FlowCollector<FriendEntity?> {
    override suspend fun emit(value: FriendEntity?) {
        val pair = value?.let { Pair(it.online, it.lastSeen) }
        collector.emit(pair)
    }
}
