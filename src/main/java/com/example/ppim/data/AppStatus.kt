/*
 * Four app-wide states published by the status observer, starting at READY.
 */
package com.example.ppim.data

enum class AppStatus {
    READY, DISCONNECTED, ANOMALY, SYNC_ISSUE
}
