/*
 * Connection and sync failure records with their owner, each null by default.
 */
package com.example.ppim.data

data class NetworkFailures(
    val owner: NetworkStatusOwner? = null,
    val connection: NetworkFailure? = null,
    val sync: NetworkFailure? = null
)
