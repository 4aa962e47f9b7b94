/*
 * Foreground flag, start time and cycle counter; defaults describe an inactive session.
 */
package com.example.ppim.data

data class ForegroundSession(
    val active: Boolean = false,
    val startedAt: Long = 0L,
    val cycle: Long = 0L
)
