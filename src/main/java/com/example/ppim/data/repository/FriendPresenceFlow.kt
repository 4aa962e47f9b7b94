package com.example.ppim.data.repository

import com.example.ppim.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Map the FriendEntity flow into a Pair of online + lastSeen.
 */
internal class FriendPresenceFlow(
    private val upstream: Flow<FriendEntity?>,
) : Flow<Pair<Boolean, String?>?> {
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, String?>?>) {
        upstream.collect(FriendPresenceMapCollector(collector))
    }
}
