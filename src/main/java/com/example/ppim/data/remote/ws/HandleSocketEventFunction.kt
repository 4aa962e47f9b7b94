/*
 * Packs the arguments of WsManager.handleSocketEvent into a no-argument function that passes them
 * in constructor order and returns its result.
 */
package com.example.ppim.data.remote.ws

import okhttp3.WebSocket

class HandleSocketEventFunction(
    val firstLong: Long,
    val secondLong: Long,
    val manager: WsManager,
    val webSocket: WebSocket,
    val intArg: Int,
    val thirdLong: Long
) : Function0<Any?> {
    override fun invoke(): Any? {
        return WsManager.handleSocketEvent(firstLong, secondLong, manager, webSocket, intArg, thirdLong)
    }
}
