/*
 * Pairs a user id with the epoch from the active-account snapshot.
 */
package com.example.ppim.data

data class NetworkStatusOwner(
    val userId: Int,
    val epoch: Long
)
