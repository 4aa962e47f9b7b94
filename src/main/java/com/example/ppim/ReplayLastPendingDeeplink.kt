package com.example.ppim

import com.example.ppim.data.local.AccountManager
import com.example.ppim.push.PushDeeplinkBus

/**
 * Replays the last pending push deeplink for the current user.
 */
internal fun replayLastPendingDeeplink(accountManager: AccountManager) {
    // A null userId, with no signed-in account, is passed on unchanged.
    PushDeeplinkBus.replayLastIfPending(accountManager.userId)
}
