/*
 * Outcomes that acceptTimeoutAuthorityDisposition maps ring-deadline results onto.
 */
package com.example.ppim.data.call

enum class AcceptTimeoutAuthorityDisposition {
    RESTORE_CONNECTED,
    REJECT_IF_RINGING,
    END_LOCAL
}
