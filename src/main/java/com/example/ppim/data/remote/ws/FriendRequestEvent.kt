package com.example.ppim.data.remote.ws

/**
 * 好友申请相关事件。
 *
 * RequestHandled：好友申请已被处理（同意或拒绝）；RequestAccepted：申请已被同意；
 * Connected / Disconnected：实时通道连上或断开。
 */
sealed class FriendRequestEvent {
    /**
     * recipientUserId is the account the event was sent to; peerId is the other side of the
     * request.
     */
    data class RequestHandled(
        val requestId: Int,
        val peerId: Long,
        val agree: Boolean,
        val recipientUserId: Int
    ) : FriendRequestEvent()

    data class RequestAccepted(
        val requestId: Int,
        val peerId: Long
    ) : FriendRequestEvent()

    object Connected : FriendRequestEvent()

    object Disconnected : FriendRequestEvent()
}
