/*
 * Handling choice when an incoming-call notification fails to show.
 */
package com.example.ppim.data.call

enum class FailedNotificationDisposition {
    OPEN_FOREGROUND_SURFACE,
    REJECT_BACKGROUND,
}
