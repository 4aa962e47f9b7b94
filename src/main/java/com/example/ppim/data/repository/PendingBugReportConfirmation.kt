/*
 * Identifies a pending bug report by log id, user and device.
 */
package com.example.ppim.data.repository

data class PendingBugReportConfirmation(
    val clientLogId: String,
    val userId: Int,
    val deviceId: String,
    val descriptionFingerprint: String?
)
