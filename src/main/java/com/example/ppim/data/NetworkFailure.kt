/*
 * One failure record: its episode number and when it was observed.
 */
package com.example.ppim.data

data class NetworkFailure(
    val episode: Long,
    val observedAt: Long
)
