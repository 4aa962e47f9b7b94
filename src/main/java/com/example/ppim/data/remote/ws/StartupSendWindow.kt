/*
 * Decides whether a send may wait for startup: only while in the foreground and before the given
 * owner has been recorded as connected; returning to the foreground records the currently
 * connected owner.
 */
package com.example.ppim.data.remote.ws

import com.example.ppim.data.local.AccountEpochSnapshot

internal class StartupSendWindow {
    private var readyOwner: AccountEpochSnapshot? = null
    private var foreground = true

    @Synchronized
    fun foreground(active: Boolean, connectedOwner: AccountEpochSnapshot?) {
        if (active && !foreground) readyOwner = connectedOwner
        foreground = active
    }

    @Synchronized
    fun connected(owner: AccountEpochSnapshot) { readyOwner = owner }

    @Synchronized
    fun canWait(owner: AccountEpochSnapshot): Boolean = foreground && readyOwner != owner
}
