package com.example.ppim.data.call

object CallNotificationIdentity {
    // Clears bit 31 and sets bit 30, so the id is always positive and non-zero.
    fun notificationId(callUuid: String): Int = callUuid.hashCode() and 0x3fff_ffff or 0x4000_0000

    /**
     * The sign bit is cleared so the code is never negative.
     */
    fun requestCode(callUuid: String, action: String): Int =
        "$callUuid:$action".hashCode() and 0x7fff_ffff
}
