/*
 * Lists the three outcomes a bug report confirmation can have.
 */
package com.example.ppim.data.repository

enum class BugReportConfirmationDisposition {
    CONFIRMED,
    DISCARD_PENDING,
    RETAIN_PENDING
}
