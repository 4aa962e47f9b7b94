/*
 * Emits a connection-ready envelope with the owner, its epoch and the generation ref's value as
 * read at emit time.
 */
package com.example.ppim.data.remote.ws

import kotlin.jvm.internal.Ref

internal suspend fun WsManager.emitConnectionReady(
    owner: Int,
    ownerEpoch: Long,
    generation: Ref.LongRef
) {
    _connectionReadyEvents.emit(
        WsManager.WsConnectionEnvelope(
            owner,
            ownerEpoch,
            generation.element
        )
    )
}
