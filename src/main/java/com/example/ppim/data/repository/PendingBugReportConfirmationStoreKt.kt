/*
 * Maps a confirmation response to what happens to the pending record, and compares description
 * fingerprints.
 */
@file:JvmName("PendingBugReportConfirmationStoreKt")

package com.example.ppim.data.repository

private const val INVALID_PARAM_REASON = "INVALID_PARAM"

private const val INVALID_PARAM_CODE = 100001

/**
 * Code 0 wins, e.g. (0, "INVALID_PARAM") is CONFIRMED, (100001, null) discards, and (500, null)
 * keeps the pending record.
 */
internal fun bugReportConfirmationDisposition(code: Int, reason: String?): BugReportConfirmationDisposition = when {
    code == 0 -> BugReportConfirmationDisposition.CONFIRMED
    code == INVALID_PARAM_CODE || reason == INVALID_PARAM_REASON -> BugReportConfirmationDisposition.DISCARD_PENDING
    else -> BugReportConfirmationDisposition.RETAIN_PENDING
}

internal fun isSameBugReportSubmission(pending: PendingBugReportConfirmation, descriptionFingerprint: String): Boolean =
    pending.descriptionFingerprint == descriptionFingerprint
