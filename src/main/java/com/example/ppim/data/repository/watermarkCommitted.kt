/*
 * Asks the account manager to advance this owner's last synced sequence and returns its result.
 */
package com.example.ppim.data.repository

internal fun ChatRepository.watermarkCommitted(
    seq: Long,
    ownerUserId: Int,
    ownerEpoch: Long
): Boolean {
    return accountManager.advanceLastSyncedSeq(
        seq,
        ownerUserId,
        ownerEpoch
    )
}
